/*
 * Loads Google native ads for Flutter list item views and hands them to a platform view factory.
 * Dart drives it over the "native_item_list_couple_method" channel: "loadAds" sets the ad unit
 * ids, "assignViewIdAndLoad" opens a per-view channel, creates the view and starts a load, and
 * "disposed" destroys every stored ad. Each load fetches all ids in parallel on an IO coroutine
 * scope and keeps one ad per viewId. The ad is then attached on the main thread, or failure is
 * reported through that view's channel. register must run first, because it sets the lateinit
 * channel and factory that every other path uses.
 */
package app.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Also serves as the NativeAdsCallback, answering ad lookups and status events from the two maps
 * below.
 */
class NativeAdsManagerItemListCouple(private val context: Context) : NativeAdsCallback {

    /**
     * Ad unit ids used by the next load round; "loadAds" replaces the whole list.
     */
    private var nativeIds: List<String> = emptyList()
    /**
     * Holds one ad per viewId, and this class owns it: an ad is destroyed whenever it is replaced
     * or removed here.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * Per-view channels; a key being present means a load for that viewId has already been
     * started.
     */
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var mainChannelItemListCouple: MethodChannel
    private lateinit var nativeAdsFactoryItemListCouple: AltNativeAdFactory
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and cancelChildren in
     * unregister stops loads while leaving the scope usable.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun notifyLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun notifyLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun getNativeAd(viewId: String): NativeAd? = nativeAds[viewId]

    override fun notifyAdLoaded(viewId: String) {
        // Posted to the main looper because Flutter method channels must be invoked on the
        // platform thread.
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    fun register(flutterEngine: FlutterEngine, listener: NativeAdsCallback) {
        mainChannelItemListCouple = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_item_list_couple_method")
        mainChannelItemListCouple.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> {
                    // A missing list becomes empty, so later loads start no fetches and a new view
                    // receives onLoadFailed.
                    nativeIds = call.argument<List<String>>("nativeIds") ?: listOf()
                    result.success(null)
                }

                "disposed" -> {
                    // Clearing channels lets the same viewIds start a fresh load on their next
                    // assignment.
                    channels.clear()
                    nativeAds.values.forEach { it.destroy() }
                    nativeAds.clear()
                    result.success(null)
                }

                "assignViewIdAndLoad" -> {
                    // Missing arguments return an error before any state changes.
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "height is missing", null)
                    // The first assignment of a viewId starts a load; a repeat only recreates the
                    // view and reattaches the stored ad, which is null while a load is pending or
                    // after a failure.
                    if (!channels.containsKey(viewId)) {
                        loadAdsItemListCouple(viewId)
                        channels[viewId] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeItemListCouple_$viewId"
                        )
                        nativeAdsFactoryItemListCouple.createView(viewId, height)
                    } else {
                        nativeAdsFactoryItemListCouple.createView(viewId, height)
                        nativeAdsFactoryItemListCouple.attachAd(viewId, nativeAds[viewId])
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
        nativeAdsFactoryItemListCouple = AltNativeAdFactory(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_item_list_couple", nativeAdsFactoryItemListCouple)
    }

    fun unregister(flutterEngine: FlutterEngine) {
        // The handler and pending loads stop here. Stored ads and per-view entries stay until
        // "disposed".
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_couple")
        mainChannelItemListCouple.setMethodCallHandler(null)
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Suspends until a listener resumes it with the loaded ad, or with null on failure.
     */
    private suspend fun fetchNativeAd(
        nativeId: String, viewId: String
    ): NativeAd? =
        suspendCancellableCoroutine { cont ->
            val loader = AdLoader.Builder(context, nativeId)
                .forNativeAd(AdLoadedListener(cont))
                .withAdListener(AdLoadListener(cont, this, viewId))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()
                )
                .build()
            // The request starts inside the suspend block, so loading begins as soon as the
            // coroutine suspends.
            loader.loadAd(AdRequest.Builder().build())

            // Hủy quyền rác khi cần
            cont.invokeOnCancellation(CancelDisposer(loader))
        }

    private class CancelDisposer(
        private val loader: AdLoader
    ) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            // Runs when the waiting coroutine is cancelled; it only reads isLoading, the load goes on.
            loader.isLoading
        }
    }

    private class AdLoadListener(
        private val cont: kotlinx.coroutines.CancellableContinuation<NativeAd?>,
        private val owner: NativeAdsManagerItemListCouple,
        private val viewId: String
    ) : AdListener() {
        /**
         * On a click, the stored ad for this view is dropped and a new load starts for the same
         * viewId.
         */
        override fun onAdClicked() {
            super.onAdClicked()
            owner.nativeAds.remove(viewId)?.destroy()
            // Starts a fresh round over all current nativeIds; the new ad later replaces whatever
            // is stored for this viewId.
            owner.loadAdsItemListCouple(viewId)
        }

        override fun onAdFailedToLoad(e: LoadAdError) {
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
            // Tạo các Deferred fetch song song. The ids are read once, so a later "loadAds" can't
            // change which id an ad reports.
            val ids = nativeIds
            // With ids [A, B], two onLoading posts are made and two fetches run at once.
            val listDeferred = ids.map { nativeId ->
                AppLovinSdkUtils.runOnUiThread { notifyLoading(viewId) }
                async { fetchNativeAd(nativeId, viewId) }
            }
            val ads = listDeferred.awaitAll()
            // awaitAll keeps input order, so index matches ids. Each non-null ad replaces and
            // destroys nativeAds[viewId], so the last successful id wins.
            ads.forEachIndexed { index, ad ->
                if (ad != null) {
                    // put returns the previous ad, which is destroyed so that only one live ad
                    // remains per view.
                    nativeAds.put(viewId, ad)?.destroy()
                    // Revenue is reported on the main channel, tagged with the id that produced
                    // this particular ad.
                    ad.setOnPaidEventListener {
                        val map = mutableMapOf(
                            "currencyCode" to it.currencyCode,
                            "amount" to it.valueMicros,
                            "precision" to it.precisionType,
                            "idAds" to ids[index]
                        )
                        mainChannelItemListCouple.invokeMethod("onPaidEvent", map)
                    }
                }
            }
            // The attach runs on the main thread because it updates the view; with no stored ad,
            // the view's channel gets onLoadFailed instead.
            if (nativeAds.containsKey(viewId)) withContext(Dispatchers.Main) {
                nativeAdsFactoryItemListCouple.attachAd(viewId, nativeAds[viewId])
            }
            else
                AppLovinSdkUtils.runOnUiThread { notifyLoadFailed(viewId) }

        }
    }
}
