/*
 * Bridges Flutter and AdMob for full-screen intro native ads. A shared method channel receives the
 * ad unit id, view registrations and disposals, and each view id gets its own channel for load
 * status. Loads run on an IO coroutine scope and suspend until the loader reports an ad or a
 * failure. Loaded ads are stored per view id, and a paid-event listener forwards revenue data over
 * the shared channel. After a load, the view is added through the registered platform view
 * factory; when no ad is held at all, every registered view is told the load failed.
 * attachToEngine must run first, and "loadAds" must set the ad unit id before any
 * "assignViewIdAndLoad", because both values are late-initialized.
 */
package app.nativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The maps are concurrent because IO coroutines write them while main-thread channel handlers read
 * and remove entries.
 */
class NativeAdsManagerFullScreenIntro(
    private val context: Activity
): NativeAdEventListener {

    // AdMob Ad Unit ID
    private lateinit var nativeId: String
    // Loaded ads, keyed by view id
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    // MethodChannel to communicate with Flutter
    private lateinit var mainChannel: MethodChannel
    /**
     * Holds one channel per view id, created on the first "assignViewIdAndLoad"; its key set is
     * also the list of views that loading and failure notices go to.
     */
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var adsFactory: NativeAdViewFactory1
    /**
     * SupervisorJob keeps one failed load coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun handleMethodCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // When a needed argument is missing, the call is answered with an error.
        when (call.method ?: return) {
            "loadAds" -> {
                // The id is stored for every later load and reported as "idAds" in paid events; a
                // call without it gets INVALID_ARGUMENT and keeps any earlier id.
                nativeId = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "disposed" -> {
                // Disposal removes the view's channel, factory entry and held ad, so later
                // broadcasts skip it and getNativeAd no longer returns that ad.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                channels.remove(viewId)
                adsFactory.removeView(viewId)

                // This drops only this view's loaded ad; other views keep theirs.
                nativeAds.remove(viewId)

                adsFactory.removeView(viewId)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)
                // Only the first request for a view id creates its channel and starts a load.
                // Repeat requests re-send this view's loading notice and re-add the view with
                // whatever ad is already held.
                if (!channels.containsKey(viewId)) {
                    // Channel names are per view, e.g. view id "7" listens on
                    // "adsNativeFullScreenIntro_7".
                    channels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeFullScreenIntro_$viewId")
                    loadAdsFullScreenIntro(viewId, height)
                } else {
                    // Channel calls are posted to the UI thread, as Flutter requires for platform
                    // channel messages.
                    context.runOnUiThread {
                        notifyLoading(viewId)
                    }
                    adsFactory.addView(viewId, height)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }


    /**
     * Turns AdLoader's callbacks into a suspend call that resumes with the ad on success or null
     * on failure, so callers only test for null.
     */
    private suspend fun loadNativeAdSuspend(adUnitId: String, viewId: String, height: Double): NativeAd? =
        suspendCancellableCoroutine { cont ->
            val loader = AdLoader.Builder(context, adUnitId)
                .forNativeAd(AdLoadedCallback(cont))
                .withAdListener(AdLoadFailedCallback(cont, this, viewId, height))
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()
            loader.loadAd(AdRequest.Builder().build())

            cont.invokeOnCancellation(LoadCancelAction(loader))
        }

    private class AdLoadedCallback(
        private val cont: CancellableContinuation<NativeAd?>
    ) : NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(ad: NativeAd) {
            cont.resume(ad)
        }
    }

    private class AdLoadFailedCallback(
        private val cont: CancellableContinuation<NativeAd?>,
        private val owner: NativeAdsManagerFullScreenIntro,
        private val viewId: String,
        private val height: Double
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()
            // A click on an ad from this loader starts a fresh load for the same view and height.
            owner.reloadAdsFullScreenIntro(viewId, height)
        }

        /**
         * With null, the caller stores nothing and goes straight on to its UI update step.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Even on failure, we resume the continuation to avoid suspension leaks
            cont.resume(null)
        }
    }

    private class LoadCancelAction(
        private val loader: AdLoader
    ) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            loader.isLoading
        }
    }

    /**
     * Runs one load for viewId on the IO scope; it reads nativeId, so the coroutine throws if
     * "loadAds" was never handled.
     */
    private fun loadAdsFullScreenIntro(viewId: String, height: Double) {
        scope.launch {
            // Notify UI we are loading
            channels.keys.forEach { _viewId ->
                context.runOnUiThread {
                    notifyLoading(_viewId)
                }
            }

            val ad = loadNativeAdSuspend(nativeId, viewId, height = height)

            ad?.let {
                // A new ad for the same view id replaces the stored one.
                nativeAds[viewId] = ad

                // The source name is read once here and captured for every later paid event of
                // this ad.
                val adSourceName = it.responseInfo!!.loadedAdapterResponseInfo!!.adSourceName
                it.setOnPaidEventListener { adValue ->
                    Handler(Looper.getMainLooper()).post {
                        // Paid events go out on the shared channel from the main looper, with the
                        // value in micros under "amount".
                        mainChannel.invokeMethod(
                            "onPaidEvent",
                            mapOf(
                                "currencyCode" to adValue.currencyCode,
                                "amount" to adValue.valueMicros,
                                "precision" to adValue.precisionType,
                                "idAds" to nativeId,
                                "dataSource" to adSourceName
                            )
                        )
                    }
                }
            }

            // Update UI
            if (nativeAds.isNotEmpty()) {
                // The check covers the whole map. If view A already holds an ad and view B's load
                // returns null, B is still added, and the failure broadcast to all views runs only
                // when no view holds an ad.
                withContext(Dispatchers.Main) {
                    adsFactory.addView(viewId, height)
                }
            } else {
                channels.keys.forEach { _viewId ->
                    context.runOnUiThread {
                        onLoadFailed(_viewId)
                    }
                }
            }
        }
    }

    /**
     * Broadcasts loading, then calls loadAdsFullScreenIntro, which launches its own coroutine and
     * broadcasts loading again.
     */
    private fun reloadAdsFullScreenIntro(viewId: String, height: Double) {
        scope.launch {
            // Notify UI we are loading
            channels.keys.forEach { _viewId ->
                context.runOnUiThread {
                    notifyLoading(_viewId)
                }
            }

            // Start a fresh load
            loadAdsFullScreenIntro(viewId, height)
        }
    }


    /**
     * Sets mainChannel and adsFactory, which the channel handler, paid events and load updates
     * rely on; the factory gets the passed listener, not this manager.
     */
    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdEventListener) {
        mainChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_ads_full_screen_intro_method")
        mainChannel.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        // Register the PlatformView factory backed by the given listener.
        adsFactory = NativeAdViewFactory1(context, listener)

        // Flutter views created with viewType "native_full_screen_intro" are built by adsFactory.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_full_screen_intro", adsFactory
        )
    }

    /**
     * Stops the shared channel's handler and any pending loads.
     */
    fun detachFromEngine(flutterEngine: FlutterEngine) {
        mainChannel.setMethodCallHandler(null)
        // Cancels running loads but keeps the scope usable; per-view channels and held ads stay in
        // place.
        scope.coroutineContext.cancelChildren()
    }

    fun notifyLoading(viewId: String) {
        // View ids without a channel, such as disposed ones, are silently skipped.
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun onLoading(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun onLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun getNativeAd(): NativeAd? {
        // ConcurrentHashMap has no defined order, so when several views hold ads, any one of them
        // may be returned.
        return nativeAds.values.firstOrNull()
    }
}
