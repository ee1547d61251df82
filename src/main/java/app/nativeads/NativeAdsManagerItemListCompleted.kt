/*
 * Serves native ads to a Flutter list over the "native_item_list_completed" channel. setupChannels
 * must run first, because the channel and the factory are late-initialised. Dart sets the ad unit
 * ids with "loadAds", then calls "assignViewIdAndLoad" once per item. The first call for a viewId
 * starts a concurrent load over all unit ids, opens a per-view channel and creates the view. A
 * repeat call recreates the view and reattaches the ad cached for that viewId. Status goes back on
 * the per-view channel and paid events go on the main channel. "disposed" destroys every cached
 * ad, and unregisterFactory cancels pending loads.
 */
package app.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

class NativeAdsManagerItemListCompleted(private val context: Context) : NativeAdRequestListener {
    /**
     * Stays empty until "loadAds" arrives; a load started with no ids awaits nothing and reports
     * failure.
     */
    private var nativeIds: List<String> = emptyList()
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    private lateinit var mainChannelItemListCompleted: MethodChannel
    private lateinit var nativeAdsFactoryItemListCompleted: NativeAdFactory3
    /**
     * A key here marks that a load was already started for that viewId, which decides between a
     * fresh load and reattaching.
     */
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * SupervisorJob keeps one failed load from cancelling the loads running for other views.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun setupChannels(flutterEngine: FlutterEngine, listener: NativeAdRequestListener) {
        mainChannelItemListCompleted = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_item_list_completed")
        mainChannelItemListCompleted.setMethodCallHandler { call, result ->
            onMethodCall(flutterEngine, call, result)
        }
        // The factory reports to the listener passed in, which need not be this manager.
        nativeAdsFactoryItemListCompleted = NativeAdFactory3(context, listener)
        flutterEngine.platformViewsController
            .registry.registerViewFactory("native_factory_item_list_completed", nativeAdsFactoryItemListCompleted)
    }

    private fun onMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                nativeIds = call.argument<List<String>>("nativeIds") ?: emptyList()
                result.success(null)
            }

            "disposed" -> {
                // Once channels are cleared, the next "assignViewIdAndLoad" for a known viewId
                // starts a fresh load instead of reattaching.
                channels.clear()
                loadedAds.values.forEach { it.destroy() }
                loadedAds.clear()
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                // Returning the result of result.error also exits onMethodCall, so no view is
                // created without an id.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height")
                if (height != null) {
                    if (!channels.containsKey(viewId)) {
                        // The load starts before the per-view channel is stored; its notifications
                        // look the channel up when they run, and any that run before it exists are
                        // dropped by the ?. lookups.
                        loadAdsItemListCompleted(viewId)
                        channels[viewId] = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger, "adsNativeItemListCompleted_$viewId"
                        )
                        nativeAdsFactoryItemListCompleted.createView(viewId, height)
                    } else {
                        nativeAdsFactoryItemListCompleted.createView(viewId, height)
                        // The cached ad may be null if the load failed or is still running.
                        nativeAdsFactoryItemListCompleted.attachAd(viewId, loadedAds[viewId])
                    }
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "height is missing", null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun loadAdsItemListCompleted(viewId: String) {
        coroutineScope.launch {
            // Sends one request per unit id, all running concurrently, and posts onLoading once
            // per id. The ids are read once, so a later "loadAds" can't change which id an ad
            // reports.
            val ids = nativeIds
            val adRequests = ids.map { id ->
                AppLovinSdkUtils.runOnUiThread { notifyLoading(viewId) }
                async { requestNativeAd(id, viewId) }
            }

            // Failed requests resume with null, so awaitAll yields a list with one entry per id,
            // for example [null, ad] for ids [A, B].
            val ads = adRequests.awaitAll()

            // Every non-null ad replaces and destroys the one in the same viewId slot, so the last
            // successful unit in list order is the one kept.
            ads.forEachIndexed { index, ad ->
                ad?.let {
                    loadedAds.put(viewId, it)?.destroy()
                    // Paid events carry the unit id whose request produced this ad, not the
                    // viewId.
                    ad.setOnPaidEventListener { adValue ->  sendPaidEvent(ids[index], adValue) }
                }
            }

            // Only this view's own ad counts; another view's ad is not shown here.
            if (loadedAds.containsKey(viewId)) {
                // Attaching touches Android views, so it is switched onto the main thread.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryItemListCompleted.attachAd(viewId, loadedAds[viewId])
                }
            } else {
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoadFailed(viewId)
                }
            }
        }
    }

    /**
     * Suspends until the loader calls back once, either with an ad or with a failure mapped to
     * null.
     */
    private suspend fun requestNativeAd(adUnitId: String, viewId: String): NativeAd? {
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { ad -> continuation.resume(ad) }
                .withAdListener(object : AdListener() {

                    override fun onAdClicked() {
                        super.onAdClicked()
                        // On a click, the cached ad for this view is dropped and the whole load
                        // runs again for it.
                        loadedAds.remove(viewId)?.destroy()
                        loadAdsItemListCompleted(viewId)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        continuation.resume(null)
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
            continuation.invokeOnCancellation { adLoader.isLoading }
        }
    }

    private fun notifyLoading(viewId: String) {
        onLoading(viewId)
    }

    private fun notifyLoadFailed(viewId: String) {
        onLoadFailed(viewId)
    }

    /**
     * The amount is sent in micros, so 1,500,000 means 1.5 units of the currency code.
     */
    private fun sendPaidEvent(idAds: String, value: AdValue) {
        mainChannelItemListCompleted.invokeMethod(
            "onPaidEvent",
            mapOf(
                "currencyCode" to value.currencyCode,
                "amount" to value.valueMicros,
                "precision" to value.precisionType,
                "idAds" to idAds
            )
        )
    }

    private fun notifyAdLoaded(viewId: String) {
        // Silently does nothing when no channel exists for the viewId, for example after
        // "disposed".
        channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    override fun onLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun getNativeAd(viewId: String): NativeAd? {
        return loadedAds[viewId]
    }

    /**
     * Posted to the main looper because this can be called from background threads, while Flutter
     * channel calls must run on the platform thread.
     */
    override fun onAdLoaded(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            notifyAdLoaded(viewId)
        }
    }

    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_completed")
        mainChannelItemListCompleted.setMethodCallHandler(null)
        // Only the children are cancelled, so the scope stays usable for later loads.
        coroutineScope.coroutineContext.cancelChildren()
    }
}
