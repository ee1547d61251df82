/*
 * Drives native ads for one theme over a shared method channel: Dart first sends the ad unit id
 * with "loadAds", then asks to load per view id, and finally reports "disposed". Each new view id
 * gets its own channel for loading, loaded and failed notices. A background coroutine fetches an
 * ad with AdLoader, caches it under the view id and passes the view to the factory registered in
 * attach. Paid events go back on the shared channel. attach must run before anything else, because
 * the channel and factory are lateinit.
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
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerThemeWinter(private val context: Context) :
    NativeAdSource {
    private lateinit var mainChannelThemeWinter: MethodChannel
    private lateinit var nativeAdsFactoryThemeWinter: NativeAdViewFactory3
    /**
     * Written from IO coroutines and read on the main thread, so a concurrent map is used; the key
     * is the view id.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    private val viewChannels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Set only by "loadAds"; a fetch that starts earlier throws
     * UninitializedPropertyAccessException inside its coroutine.
     */
    private lateinit var idAdsNative: String
    /**
     * Because of SupervisorJob, one failing load does not cancel the others, and cancelChildren
     * stops running loads while leaving the scope usable for later launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun attach(
        flutterEngine: FlutterEngine,
        adSource: NativeAdSource
    ) {
        mainChannelThemeWinter =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "native_theme_winter_method"
            )
        // The handler captures the engine so that per-view channels are created on the same binary
        // messenger.
        mainChannelThemeWinter.setMethodCallHandler { call, result -> onMethodCall(flutterEngine, call, result) }

        nativeAdsFactoryThemeWinter = NativeAdViewFactory3(context, adSource)
        // Dart must use this same view type string for its platform views to reach this factory.
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_theme_winter", nativeAdsFactoryThemeWinter)
    }

    /**
     * Unregisters the `native_factory_theme_winter` ad factory from the Google Mobile Ads plugin,
     * and stops the shared channel's handler and any pending loads.
     */
    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine,
            "native_factory_theme_winter"
        )
        mainChannelThemeWinter.setMethodCallHandler(null)
        scope.coroutineContext.cancelChildren()
    }

    private fun loadAdsThemeWinter(viewId: String, height: Double) {
        scope.launch {
            // The loading notice goes to every open view channel, not only to viewId.
            viewChannels.keys.forEach { id ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoadingOnUiThread(id)
                }
            }

            // Suspends this IO coroutine until the ad either loads or fails.
            val nativeAd = fetchNativeAd(idAdsNative, viewId, height)
            if (nativeAd != null) {
                loadedAds[viewId] = nativeAd
                nativeAd.setOnPaidEventListener { adValue ->
                    reportPaidEvent(adValue)
                }
            }

            // The check covers the whole cache, so a failed fetch still calls addView if another
            // view has a cached ad; failure notices go to all views only when the cache is empty.
            if (loadedAds.isNotEmpty()) {
                // addView sends channel calls, so it is switched onto the main thread.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryThemeWinter.addView(viewId, height)
                }
            } else {
                viewChannels.keys.forEach { id ->
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadFailedOnUiThread(id)
                    }
                }
            }
        }
    }

    /**
     * Resumes with the ad when one loads, or null on failure; callers treat null as "nothing new".
     */
    private suspend fun fetchNativeAd(adId: String, viewId: String, height: Double): NativeAd? {
        // Suspends until one of the two loader callbacks resumes it with an ad or with null.
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adId).apply {
                forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                    override fun onNativeAdLoaded(nativeAd: NativeAd) {
                        continuation.resume(nativeAd)
                    }
                })
                withAdListener(object : AdListener() {
                    // Each click starts a fresh fetch for the same view and height, with loading
                    // notices sent again.
                    override fun onAdClicked() {
                        super.onAdClicked()
                        reloadAdsThemeWinter(viewId, height) // Use viewId for reloading
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }
                })
                // Places the AdChoices icon in the top-right corner of the ad.
                withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
            }.build()

            adLoader.loadAd(AdRequest.Builder().build())

            continuation.invokeOnCancellation {
                adLoader.isLoading
            }
        }
    }


    private fun reloadAdsThemeWinter(viewId: String, height: Double) {
        scope.launch {
            viewChannels.keys.forEach { id ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoadingOnUiThread(id)
                }
            }
            // Starts a separate coroutine, and this one ends straight after the call.
            loadAdsThemeWinter(viewId, height)
        }
    }

    override fun notifyAdLoaded(viewId: String) {
        // Posted to the main looper because callers may be on background threads, and Flutter
        // channel calls must run on the platform thread.
        Handler(Looper.getMainLooper()).post {
            notifyAdLoadedOnUiThread(viewId)
        }
    }

    private fun notifyAdLoadedOnUiThread(viewId: String) {
        viewChannels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    /**
     * Calls the channel directly, so callers must already be on the main thread; it does nothing
     * for an id without a channel, such as one already disposed.
     */
    fun notifyLoading(viewId: String) {
        viewChannels[viewId]?.invokeMethod("onLoading", viewId)
    }

    private fun notifyLoadingOnUiThread(viewId: String) {
        notifyLoading(viewId)
    }

    override fun notifyLoadFailed(viewId: String) {
        viewChannels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    private fun notifyLoadFailedOnUiThread(viewId: String) {
        notifyLoadFailed(viewId)
    }

    override fun getAd(): NativeAd? {
        // Returns whichever cached ad iteration yields first, with no link to a particular view
        // id, or null when the cache is empty.
        return loadedAds.values.firstOrNull()
    }

    private fun onMethodCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "loadAds" -> {
                // Stores only the ad unit id; no fetch starts here.
                idAdsNative = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)
                // First request for an id opens its channel "adsNativeThemeWinter_<viewId>" and
                // fetches an ad. Later requests reuse the cached ads without fetching.
                if (!viewChannels.containsKey(viewId)) {
                    viewChannels[viewId] = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeThemeWinter_${viewId}"
                    )
                    loadAdsThemeWinter(viewId, height)
                } else {
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadingOnUiThread(viewId)
                    }
                    // Method calls arrive on the main thread, so addView runs here without
                    // switching threads.
                    nativeAdsFactoryThemeWinter.addView(viewId, height)
                }
                result.success(null)
            }

            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                // Once the channel is removed, later notices for this id find no channel and are
                // dropped.
                viewChannels.remove(viewId)
                nativeAdsFactoryThemeWinter.removeView(viewId)
                // Drops only this view's cached ad; other views keep theirs.
                loadedAds.remove(viewId)
                nativeAdsFactoryThemeWinter.removeView(viewId)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * amount is in micros, so a valueMicros of 1500000 means 1.5 units of currencyCode; the stored
     * ad unit id is attached to each event.
     */
    private fun reportPaidEvent(adValue: AdValue) {
        mainChannelThemeWinter.invokeMethod(
            "onPaidEvent", mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to idAdsNative
            )
        )
    }
}
