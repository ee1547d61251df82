/*
 * Connects Flutter to Google Mobile Ads native ads over method channels. attachEngine must run
 * first, because it creates the main channel and the view factory. Dart then sends loadAds to set
 * the ad unit id, followed by assignViewIdAndLoad for each view. The first assignViewIdAndLoad for
 * a view opens a channel for that view and loads an ad on an IO coroutine. Loaded ads are kept per
 * view id, and views are built on the main thread. Loading, loaded and failed events go back
 * through each view's own channel. loadAds must come before any load, because nativeId is
 * lateinit.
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

class NativeAdsManagerIntroTwo(private val context: Context) : NativeAdProvider {
    /**
     * This holds the ad unit id set by loadAds. Every request uses it, and paid events report it
     * as idAds.
     */
    private lateinit var nativeId: String
    private lateinit var mainChannel: MethodChannel
    private lateinit var factory: BasicNativeAdFactory
    /**
     * The map is keyed by view id. It is written from IO coroutines and read from method calls on
     * the main thread, which is why it is concurrent.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * A view id present here has already started a load. Notifications only reach view ids that
     * appear in this map.
     */
    private val viewChannels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * SupervisorJob keeps one failed load from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun attachEngine(flutterEngine: FlutterEngine, nativeAdProvider: NativeAdProvider) {
        mainChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_intro_two_method"
        )
        mainChannel.setMethodCallHandler { call, result ->
            onMethodCall(flutterEngine, call, result)
        }
        // The factory is built with the provider passed in, not with this manager, and it must
        // exist before any assignViewIdAndLoad call.
        factory = BasicNativeAdFactory(context, nativeAdProvider)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_factory_intro_two",
            factory
        )
    }



    fun detachEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_two")
        mainChannel.setMethodCallHandler(null)
        // cancelChildren stops running loads but leaves the scope usable if an engine attaches
        // again.
        scope.coroutineContext.cancelChildren()
    }

    private fun onMethodCall(
        flutterEngine: FlutterEngine,
        call: MethodCall, result: MethodChannel.Result
    ) {
        when (call.method) {
            "loadAds" -> {
                // If the argument is missing, the call answers with INVALID_ARGUMENT and any
                // earlier nativeId stays in place.
                nativeId = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)
                // The first request for a view id opens its channel and starts a load. Later
                // requests only rebuild the view from ads already loaded.
                if (!viewChannels.containsKey(viewId)) {
                    // For viewId "a1", the channel is named "adsNativeIntroTwo_a1".
                    val channel = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeIntroTwo_$viewId"
                    )
                    // The channel is stored before the load starts, so the loading notices sent by
                    // loadAdsIntroTwo reach this view.
                    viewChannels[viewId] = channel
                    loadAdsIntroTwo(viewId, height)
                } else {
                    // Sends onLoading to this view only.
                    AppLovinSdkUtils.runOnUiThread { postLoading(viewId) }
                    factory.createView(viewId, height)
                }
                // Dart gets its reply at once; the load outcome arrives later on the view's
                // channel.
                result.success(null)

            }

            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                // Once the channel is removed, any later notification for this id finds no channel
                // and is dropped.
                viewChannels.remove(viewId)
                factory.disposeView(viewId)
                // Drops the disposed view's ad; other views keep theirs.
                loadedAds.remove(viewId)
                factory.disposeView(viewId)
                result.success(null)
            }

            else -> result.notImplemented()

        }
    }





    private fun postLoading(viewId: String) {
        notifyLoading(viewId)

    }

    /**
     * Callers run this through runOnUiThread because Flutter channels must be invoked on the main
     * thread.
     */
    private fun notifyLoadingOnUi(viewId: String) {
        notifyLoading(viewId)
    }

    private fun notifyLoadFailedOnUi(viewId: String) {
        onLoadFailed(viewId)
    }




    /**
     * amount is in micros, so 1500 means 0.0015 units of currencyCode.
     */
    private fun reportPaidEvent(adValue: AdValue) {
        mainChannel.invokeMethod(
            "onPaidEvent",
            mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to nativeId
            )
        )
    }

    fun notifyLoading(viewId: String) {
        // If the view id has no channel, nothing is sent.
        viewChannels[viewId]?.invokeMethod("onLoading", viewId)
    }


    private fun notifyAdLoaded(viewId: String) {
        viewChannels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }



    override fun onLoadFailed(viewId: String) {
        viewChannels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdLoaded(viewId: String) {
        // The post moves the channel call onto the main thread, whichever thread the callback
        // comes from.
        Handler(Looper.getMainLooper()).post {
            notifyAdLoaded(viewId)
        }
    }

    override fun getNativeAd(): NativeAd? {
        // The result is any loaded ad, not one tied to a view id, and null when no ads are loaded.
        return loadedAds.values.firstOrNull()
    }


    private suspend fun requestAd(adUnitId: String, viewId: String, height: Double): NativeAd? {
        // This wraps the callback-based AdLoader in a suspension. The caller resumes with the ad,
        // or with null on failure.
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { ad ->
                    continuation.resume(ad)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        // Closing an ad starts a new load for the same view and height.
                        reloadAdsIntroTwo(viewId, height)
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

    private fun loadAdsIntroTwo(viewId: String, height: Double) {
        scope.launch {
            // The loading notice goes to every registered view, not only this one.
            viewChannels.keys.forEach {
                AppLovinSdkUtils.runOnUiThread { notifyLoadingOnUi(it) }
            }
            val ad = requestAd(nativeId, viewId, height)
            if (ad != null) {
                loadedAds[viewId] = ad
                ad.setOnPaidEventListener { adValue -> reportPaidEvent(adValue) }
            }
            // The view is built whenever any view has an ad. For example, if view "b" fails while
            // "a" holds an ad, "b" is still built.
            if (loadedAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    factory.createView(viewId, height)
                }
            } else {
                // Failure is reported to all views only when no ad is loaded at all.
                viewChannels.keys.forEach {
                    AppLovinSdkUtils.runOnUiThread { notifyLoadFailedOnUi(it) }
                }
            }


        }
    }

    /**
     * Runs after an ad closes. It sends the loading notice and then starts a fresh load for the
     * same view id.
     */
    private fun reloadAdsIntroTwo(viewId: String, height: Double) {
        scope.launch {
            viewChannels.keys.forEach {
                AppLovinSdkUtils.runOnUiThread { notifyLoadingOnUi(it) }
            }
            loadAdsIntroTwo(viewId, height)

        }
    }




}
