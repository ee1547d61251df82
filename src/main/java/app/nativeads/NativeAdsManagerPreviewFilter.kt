/*
 * Connects Flutter to Google Mobile Ads for preview-filter native ads. register opens the
 * native_preview_filter_method channel and registers a platform view factory. Dart then sends
 * loadAds to set the ad unit id and assignViewIdAndLoad once per view. Each new view id gets its
 * own adsNativePreviewFilter_<viewId> channel and an ad request on an IO coroutine. Loaded ads are
 * stored by view id, and the factory creates the view once any ad is stored. Progress returns to
 * Dart as onLoading, nativeAdLoaded and onLoadFailed on the view channels, and onPaidEvent on the
 * main channel. Because these properties are lateinit, register must come first and loadAds must
 * precede the first new view.
 */
package app.nativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerPreviewFilter(private val activity: Activity):
    NativeAdProvider3 {

    /**
     * nativeId is set only by loadAds. Each request and each paid-event report reads it.
     */
    private lateinit var nativeId: String
    private lateinit var mainChannel: MethodChannel
    private lateinit var factory: NativeAdsFactoryPreviewFilter
    /**
     * SupervisorJob keeps one failed load from cancelling the others. Work on the IO dispatcher
     * must post UI and channel calls to the main thread.
     */
    private val channelScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Ads are keyed by view id. The map is written from IO coroutines and removed from on the main
     * thread.
     */
    private val loadedAds: ConcurrentHashMap<String, NativeAd> = ConcurrentHashMap()
    /**
     * A key's presence marks a view id as already seen, which routes assignViewIdAndLoad to the
     * rebind path.
     */
    private val channels: ConcurrentHashMap<String, MethodChannel> = ConcurrentHashMap()

    override fun getFirstAd(): NativeAd? {
        // ConcurrentHashMap iteration order is unspecified, so any stored ad may be returned. The
        // result is null when none is stored.
        return loadedAds.values.firstOrNull()
    }

    override fun notifyLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun notifyAdLoaded(viewId: String) {
        // The call is posted to the main looper because Flutter channel methods must run on the
        // platform thread.
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * nativeAdsProvider goes to the factory; it may be an object other than this manager.
     */
    fun register(flutterEngine: FlutterEngine, nativeAdsProvider: NativeAdProvider3) {
        mainChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_preview_filter_method")
        mainChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "disposed" -> {
                    // A call with no viewId is answered with an error.
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    // Dropping the channel makes a later assignViewIdAndLoad with the same id
                    // count as new and request a fresh ad.
                    channels.remove(viewId)
                    factory.removeView(viewId)
                    // This drops only the disposed view's stored ad; other views keep theirs.
                    loadedAds.remove(viewId)
                    factory.removeView(viewId)
                    result.success(null)
                }

                "loadAds" -> {
                    // This only stores the ad unit id; no request starts here.
                    nativeId = call.argument<String>("nativeId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                    result.success(null)
                }

                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "height is missing", null)
                    // A known view id is rebound from the stored ads with no new request. An
                    // unknown id gets its own channel and starts a request.
                    if (channels.containsKey(viewId)) {
                        activity.runOnUiThread {
                            notifyLoading(viewId)
                        }
                        // The rebind path runs on the calling thread and reuses whatever is in
                        // loadedAds.
                        factory.createView(viewId, height)
                    }
                    else {
                        // The channel is created before loading so the notifyLoading loop in
                        // loadAdsPreviewFilter reaches this view too.
                        channels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativePreviewFilter_$viewId")
                        loadAdsPreviewFilter(viewId, height)
                    }
                    // Dart is answered immediately, and the load outcome arrives later on the view
                    // channel.
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
        // The factory is built after the handler is installed and registered under
        // native_factory_preview_filter.
        factory = NativeAdsFactoryPreviewFilter(activity, nativeAdsProvider)
        flutterEngine.platformViewsController
            .registry
            .registerViewFactory("native_factory_preview_filter", factory)
    }

    fun notifyLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    fun unregister(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_preview_filter")
        mainChannel.setMethodCallHandler(null)
        // cancelChildren cancels in-flight requests but not the scope itself, so later launches
        // still run.
        channelScope.coroutineContext.cancelChildren()
    }

    private fun loadAdsPreviewFilter(viewId: String, height: Double) {
        channelScope.launch {
            // Every known view, not only the requesting one, is told it is loading.
            for (id in channels.keys) {
                activity.runOnUiThread {
                    notifyLoading(id)
                }
            }

            // This suspends until AdLoadedCallback or onAdFailedToLoad resumes it, and yields null
            // on failure.
            val ad = requestAd(nativeId, viewId, height)

            ad?.let { nativeAd ->
                loadedAds[viewId] = nativeAd
                // The source name is read once at load time and reused for every paid event of
                // this ad.
                val adSourceName = nativeAd.responseInfo!!.loadedAdapterResponseInfo!!.adSourceName
                nativeAd.setOnPaidEventListener { adValue ->
                    Handler(Looper.getMainLooper()).post {
                        reportPaidEvent(this@NativeAdsManagerPreviewFilter, adValue, adSourceName)
                    }
                }
            }

            // The check covers any stored ad, not this view's own. If view b fails while a still
            // holds an ad, createView for b still runs.
            if (loadedAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    factory.createView(viewId, height)
                }
            } else {
                // Failure is reported only when no view holds an ad, and then it goes to every
                // channel.
                for (id in channels.keys) {
                    activity.runOnUiThread {
                        notifyLoadFailed(id)
                    }
                }
            }
        }
    }


    private fun reloadAdsPreviewFilter(viewId: String, height: Double) {
        // Every view is marked loading here, then loadAdsPreviewFilter launches its own coroutine
        // and marks them again before requesting.
        channelScope.launch {
            for (id in channels.keys) {
                activity.runOnUiThread {
                    notifyLoading(id)
                }
            }
            loadAdsPreviewFilter(viewId, height)
        }
    }

    /**
     * One AdLoader serves one request, and AdChoices is placed at the top right.
     */
    private suspend fun requestAd(nativeId: String, viewId: String, height: Double): NativeAd? = suspendCancellableCoroutine { continuation ->

        val adLoader = AdLoader.Builder(activity, nativeId)
            .forNativeAd(AdLoadedCallback(continuation))
            .withAdListener(AdLoadListener(continuation, this, viewId, height))
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())

            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        continuation.invokeOnCancellation(CancelAdRequestHandler(adLoader)) // Invoked if the coroutine is cancelled

    }

    private class AdLoadedCallback(private val continuation: CancellableContinuation<NativeAd?>): NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(ad: NativeAd) {
            continuation.resumeWith(Result.success(ad))
        }

    }

    /**
     * This keeps viewId and height so a click can request a replacement ad for the same view.
     */
    class AdLoadListener(private val continuation: CancellableContinuation<NativeAd?>,
                         private val manager: NativeAdsManagerPreviewFilter,
                        private val viewId: String,
                    private val height: Double): AdListener() {
        override fun onAdClicked() {
            super.onAdClicked()
            manager.reloadAdsPreviewFilter(viewId, height)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Failure resumes with null instead of an exception, so the caller's loadedAds check
            // decides the outcome.
            continuation.resumeWith(Result.success(null))
        }

    }
    private class CancelAdRequestHandler(private val adLoader: AdLoader): (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            adLoader.isLoading
        }
    }

    companion object {
        private fun reportPaidEvent(manager: NativeAdsManagerPreviewFilter, adValue: AdValue,
                                    dataSource: String
        ) {
            // amount is in micros, so 1500 means 0.0015 of the currency. idAds reads nativeId when
            // the event fires, not when the ad loaded.
            manager.mainChannel.invokeMethod(
                "onPaidEvent",
                mapOf(
                    "currencyCode" to adValue.currencyCode,
                    "amount" to adValue.valueMicros,
                    "precision" to adValue.precisionType,
                    "idAds" to manager.nativeId,
                    "dataSource" to dataSource
                )
            )
        }
    }


}
