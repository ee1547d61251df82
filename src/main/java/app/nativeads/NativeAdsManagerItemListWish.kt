package app.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ob.e_2
import ob.h_2
import ob.g_2
import ob.o_2
import xh.j_2

class NativeAdsManagerItemListWish(private val context: Context) : NativeAdCallback {

    private lateinit var mainChannelItemListWish: j_2
    private lateinit var nativeAdsFactoryItemListWish: NativeAdViewFactory5
    /**
     * SupervisorJob keeps one failed load from cancelling the other loads in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Holds at most one ad per view id, and a later store replaces an earlier one.
     */
    private val adsByViewId = HashMap<String, NativeAd>()

    private val channelsByViewId = HashMap<String, j_2>()
    private var nativeIds: List<String> = emptyList()

    override fun onAdLoaded(viewId: String) {
        // Only this event is posted to the main looper; the others run on the caller's thread.
        Handler(Looper.getMainLooper()).post {
            channelsByViewId[viewId]?.c("nativeAdLoaded", viewId)
        }
    }

    override fun onLoading(viewId: String) {
        channelsByViewId[viewId]?.c("onLoading", viewId)
    }

    override fun onLoadFailed(viewId: String) {
        channelsByViewId[viewId]?.c("onLoadFailed", viewId)
    }

    override fun getLoadedAd(viewId: String): NativeAd? = adsByViewId[viewId]

    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdCallback) {
        mainChannelItemListWish =
            j_2(flutterEngine.k().k(), "native_item_list_wish_method").apply {
                e { call, result ->
                    when (call.a ?: return@e) {
                        "disposed" -> {
                            // Clearing both maps makes the next assignViewIdAndLoad for any id
                            // start a fresh load.
                            channelsByViewId.clear()
                            adsByViewId.clear()
                        }

                        "loadAds" -> {
                            // A missing list becomes empty, and then loadAds starts no requests.
                            @Suppress("UNCHECKED_CAST")
                            nativeIds = call.a("nativeIds") as List<String>? ?: emptyList()
                        }

                        "assignViewIdAndLoad" -> {
                            // A missing viewId or height drops the call.
                            val viewId =
                                call.a("viewId") as String? ?: return@e
                            val height =
                                call.a("height") as Double?
                                    ?: return@e

                            // The first request for an id starts a load and registers its channel;
                            // later ones recreate the view and rebind the cached ad, which may be
                            // null.
                            if (!channelsByViewId.containsKey(viewId)) {
                                loadAds(viewId)
                                channelsByViewId[viewId] =
                                    j_2(
                                        flutterEngine.k().k(),
                                        "adsNativeItemListWish_$viewId"
                                    )
                                nativeAdsFactoryItemListWish.createView(viewId, height)
                            } else {
                                nativeAdsFactoryItemListWish.createView(viewId, height)
                                nativeAdsFactoryItemListWish.bindAd(viewId, adsByViewId[viewId])
                            }
                        }
                    }
                }
            }

        nativeAdsFactoryItemListWish = NativeAdViewFactory5(context, listener)
        flutterEngine.q().W()
            .a("native_factory_item_list_wish", nativeAdsFactoryItemListWish)
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_wish")
    }

    private fun loadAds(viewId: String) {
        scope.launch {
            // One request is made per configured id, all running at once, and onLoading fires once
            // per id.
            val deferred = nativeIds.map { id ->
                AppLovinSdkUtils.runOnUiThread { onLoading(viewId) }
                async { awaitNativeAd(id, viewId) }
            }

            // Failed requests resolve to null, so awaitAll waits for every id without throwing.
            val ads = deferred.awaitAll()

            // Each non-null ad overwrites the last, so with ids [A, B] both loading, B is kept.
            // Paid events still report their own id by index.
            ads.forEachIndexed { index, ad ->
                if (ad != null) {
                    adsByViewId[viewId] = ad

                    ad.k {
                        mainChannelItemListWish.c(
                            "onPaidEvent",
                            mapOf(
                                "currencyCode" to it.a(),
                                "amount" to it.c(),
                                "precision" to it.b(),
                                "idAds" to nativeIds[index]
                            )
                        )
                    }
                }
            }

            if (adsByViewId.isNotEmpty()) {
                // Binding touches views, so it runs on Main.
                withContext(Dispatchers.Main) { nativeAdsFactoryItemListWish.bindAd(viewId, adsByViewId[viewId]) }
            } else {
                AppLovinSdkUtils.runOnUiThread { onLoadFailed(viewId) }
            }
        }
    }

    private suspend fun awaitNativeAd(
        nativeId: String,
        viewId: String
    ): NativeAd? = suspendCancellableCoroutine { cont ->
        val loader = g_2.a_2(context, nativeId)
            .b(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) = cont.resume(ad)
            })
            .c(object : e_2() {
                // On this event the cached ad is dropped and a new load starts for the same view.
                override fun F() {
                    super.F()
                    adsByViewId.remove(viewId)
                    loadAds(viewId)
                }

                // A failure resolves to null instead of throwing.
                override fun g(e: o_2) = cont.resume(null)
            })
            .d(
                NativeAdOptions.Builder()
                    .c(1)
                    .a()
            )
            .a()

        loader.b(h_2.a_2().k())

        cont.invokeOnCancellation { loader.a() }
    }
}
