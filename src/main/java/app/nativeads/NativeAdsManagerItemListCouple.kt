package app.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import kj.c2_2
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ob.e_2
import ob.g_2
import ob.h_2
import ob.o_2
import xh.j_2

class NativeAdsManagerItemListCouple(private val context: Context) : NativeAdsCallback {

    private var nativeIds: List<String> = emptyList()
    private val nativeAds = HashMap<String, NativeAd>()
    private val channels = HashMap<String, j_2>()
    private lateinit var mainChannelItemListCouple: j_2
    private lateinit var nativeAdsFactoryItemListCouple: AltNativeAdFactory
    private val scope = CoroutineScope(Dispatchers.IO + c2_2.b(null))

    override fun notifyLoadFailed(viewId: String) {
        channels[viewId]?.c("onLoadFailed", viewId)
    }

    override fun notifyLoading(viewId: String) {
        channels[viewId]?.c("onLoading", viewId)
    }

    override fun getNativeAd(viewId: String): NativeAd? = nativeAds[viewId]

    override fun notifyAdLoaded(viewId: String) {
        // Posting to the main looper lets notifyAdLoaded be called from any thread.
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.c("nativeAdLoaded", viewId)
        }
    }

    fun register(flutterEngine: FlutterEngine, listener: NativeAdsCallback) {
        mainChannelItemListCouple = j_2(flutterEngine.k().k(), "native_item_list_couple_method")
        mainChannelItemListCouple.e { call, _ ->
            when (call.a) {
                "loadAds" -> {
                    // The list stored here is read by every later load. A load started before any
                    // "loadAds" call fetches nothing.
                    nativeIds = call.a<List<String>>("nativeIds") ?: listOf()
                }

                "disposed" -> {
                    // Clearing channels makes the next "assignViewIdAndLoad" for any viewId start
                    // a fresh load instead of reattaching.
                    channels.clear()
                    nativeAds.clear()
                }

                "assignViewIdAndLoad" -> {
                    val viewId = call.a<String>("viewId") ?: return@e
                    val height = call.a<Double>("height") ?: return@e
                    // Only the first assignment for a viewId starts a load. Repeats rebuild the
                    // view and attach whatever ad is stored, which may be null.
                    if (!channels.containsKey(viewId)) {
                        loadAdsItemListCouple(viewId)
                        channels[viewId] = j_2(
                            flutterEngine.k().k(),
                            "adsNativeItemListCouple_$viewId"
                        )
                        nativeAdsFactoryItemListCouple.createView(viewId, height)
                    } else {
                        nativeAdsFactoryItemListCouple.createView(viewId, height)
                        nativeAdsFactoryItemListCouple.attachAd(viewId, nativeAds[viewId])
                    }
                }
            }
        }
        nativeAdsFactoryItemListCouple = AltNativeAdFactory(context, listener)
        val registry = flutterEngine.q().W()
        registry.a("native_factory_item_list_couple", nativeAdsFactoryItemListCouple)
    }

    fun unregister(flutterEngine: FlutterEngine) {
        // Only the factory is removed here. Stored ads and per-view entries stay until "disposed".
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_couple")
    }

    private suspend fun fetchNativeAd(
        nativeId: String, viewId: String
    ): NativeAd? =
        suspendCancellableCoroutine { cont ->
            val loader = g_2.a_2(context, nativeId)
                .b(AdLoadedListener(cont))
                .c(AdLoadListener(cont, this, viewId))
                .d(
                    NativeAdOptions.Builder()
                        .c(1).build()
                )
                .a()
            loader.b(h_2.a_2().k())

            // Hủy quyền rác khi cần
            cont.invokeOnCancellation(CancelDisposer(loader))
        }

    private class CancelDisposer(
        private val loader: g_2
    ) : kotlin.jvm.functions.Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?) {
            // Runs when the waiting coroutine is cancelled, so the loader is not left running.
            loader.a()
        }
    }

    private class AdLoadListener(
        private val cont: kotlinx.coroutines.CancellableContinuation<NativeAd?>,
        private val owner: NativeAdsManagerItemListCouple,
        private val viewId: String
    ) : e_2() {
        /**
         * When F fires, the stored ad for this view is dropped and a new load starts for the same
         * viewId.
         */
        override fun F() {
            super.F()
            owner.nativeAds.remove(viewId)
            owner.loadAdsItemListCouple(viewId)
        }

        override fun g(e: o_2) {
            // A failed load resumes with null, so awaitAll still completes and the slot counts as
            // no ad.
            cont.resume(null)
        }
    }

    private class AdLoadedListener(
        private val cont: kotlinx.coroutines.CancellableContinuation<NativeAd?>
    ) : NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(ad: NativeAd) {
            cont.resume(ad)
        }
    }

    private fun loadAdsItemListCouple(viewId: String) {
        scope.launch {
            // Tạo các Deferred fetch song song
            val listDeferred = nativeIds.map { nativeId ->
                AppLovinSdkUtils.runOnUiThread { notifyLoading(viewId) }
                // Every id in nativeIds is fetched in parallel for the same viewId.
                async { fetchNativeAd(nativeId, viewId) }
            }
            val ads = listDeferred.awaitAll()
            // awaitAll keeps input order, so index matches nativeIds. Each non-null ad overwrites
            // nativeAds[viewId], so the last successful id wins.
            ads.forEachIndexed { index, ad ->
                if (ad != null) {
                    nativeAds[viewId] = ad
                    ad.k {
                        val map = mutableMapOf(
                            "currencyCode" to it.a(),
                            "amount" to it.c(),
                            "precision" to it.b(),
                            "idAds" to nativeIds[index]
                        )
                        mainChannelItemListCouple.c("onPaidEvent", map)
                    }
                }
            }
            if (nativeAds.isNotEmpty()) withContext(Dispatchers.Main) {
                nativeAdsFactoryItemListCouple.attachAd(viewId, nativeAds[viewId])
            }
            else
                AppLovinSdkUtils.runOnUiThread { notifyLoadFailed(viewId) }

        }
    }
}
