/*
 * Loads Google native ads for a Flutter screen and hands them to platform views keyed by a view
 * id. Flutter drives it over the "native_intro_one_method" channel: "loadAds" stores the ad unit
 * id, "assignViewIdAndLoad" opens a per-view channel and starts a coroutine load, and "disposed"
 * drops the view's channel, ad and factory entry. Loaded ads share one map, and getAd gives the
 * factory any one of them, so a view may show an ad loaded for another id. attachToEngine must run
 * before any method call, since it sets the lateinit channel and factory.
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
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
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

class NativeAdsManagerIntroOne(private val context: Context) : NativeAdStore {

    /**
     * Maps view id to the ad loaded for it; a concurrent map because loads write from IO
     * coroutines while the factory reads through getAd on the main thread.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * Set only by "loadAds"; a load started before that call throws when it reads this, so Flutter
     * must send "loadAds" before "assignViewIdAndLoad".
     */
    private lateinit var idAdsNative: String
    private lateinit var mainChannelIntroOne: MethodChannel
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and cancelChildren in
     * detachFromEngine leaves the scope usable afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var nativeAdsFactoryIntroOne: NativeAdViewFactory2

    private fun handleMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // The elvis returns from handleMethodCall right after reporting the error, so
                // result is answered once and the field keeps its old value.
                idAdsNative = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)

                // Once removed, this view gets no more events and its ad is dropped; other views
                // keep theirs. A later request with the same id starts a fresh load.
                channels.remove(viewId)

                nativeAdsFactoryIntroOne.removeView(viewId)
                loadedAds.remove(viewId)
                nativeAdsFactoryIntroOne.removeView(viewId)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)

                // The first request for an id opens the id's channel and starts a load. A repeat
                // request sends onLoading to this view and rebuilds it through the factory.
                if (!channels.containsKey(viewId)) {
                    // Per-view event channel; for viewId "a1" its name is "adsNativeIntroOne_a1".
                    channels[viewId] = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeIntroOne_$viewId"
                    )

                    loadAdsIntroOne(viewId, height)
                } else {
                    AppLovinSdkUtils.runOnUiThread {
                        sendLoadingOnUi(viewId)
                    }

                    nativeAdsFactoryIntroOne.addView(viewId, height)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun sendLoadingOnUi(viewId: String) {

        sendLoadingEvent(viewId)
    }

    /**
     * Suspends until a listener resumes the continuation: AdLoadedListener with the ad, or
     * NativeAdLoadListener with null on failure. Cancelling the calling coroutine runs the
     * invokeOnCancellation callback.
     */
    private suspend fun loadAdSuspend(
        adUnitId: String,
        viewId: String,
        height: Double
    ): NativeAd? =
        suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd(AdLoadedListener(continuation))
                .withAdListener(NativeAdLoadListener(continuation, this, viewId, height))
                .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
                .build()

            adLoader.loadAd(AdRequest.Builder().build())

            continuation.invokeOnCancellation {
                LoadCancelCallback(adLoader).cancelJob(it)
            }
        }

    // Initial load
    private fun loadAdsIntroOne(viewId: String, height: Double) {
        // Runs on the IO dispatcher; UI-bound channel calls are pushed to the main thread with
        // runOnUiThread or withContext.
        scope.launch {

            // Every open channel, not only viewId's, gets onLoading, because any held ad may end
            // up in any view.
            channels.forEach { (id, _) ->
                AppLovinSdkUtils.runOnUiThread {
                    sendLoadingEvent(id)
                }
            }

            val ad = loadAdSuspend(idAdsNative, viewId, height)
            if (ad != null) {

                loadedAds[viewId] = ad
                // Revenue is reported on the main channel and tagged with the ad unit id, not the
                // view id.
                ad.setOnPaidEventListener { adValue ->
                    val params = mapOf(
                        "currencyCode" to adValue.currencyCode,
                        "amount" to adValue.valueMicros,
                        "precision" to adValue.precisionType,
                        "idAds" to idAdsNative

                    )
                    mainChannelIntroOne.invokeMethod("onPaidEvent", params)
                }
            }

            // The test is on the whole map: if this load returned null but an earlier ad is still
            // held, the view is still added and shows that earlier ad. Failure reaches all
            // channels only when no ad is held at all.
            if (loadedAds.isNotEmpty()) {
                // addView builds a view and sends channel events, so it runs on the main thread.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroOne.addView(viewId, height)
                }
            } else {
                channels.forEach { (id, _) ->
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadFailed(id)
                    }
                }
            }
        }
    }

    // Reload
    private fun reloadAdsIntroOne(viewId: String, height: Double) {
        // Reached from NativeAdLoadListener.onAdClicked, so clicking an ad starts a fresh load for
        // the id it was requested for.
        scope.launch {
            // Tell every view that a new ad is loading

            channels.forEach { (id, _) ->
                AppLovinSdkUtils.runOnUiThread {
                    sendLoadingEvent(id)
                }
            }

            loadAdsIntroOne(viewId, height)
        }
    }

    override fun notifyLoadFailed(viewId: String) {

        // Does nothing for an id whose channel was already removed by "disposed".
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }


    override fun getAd(): NativeAd? {
        // Returns whichever held ad the map yields first, or null when none is held; addView then
        // reports failure instead of showing an ad.
        return loadedAds.values.firstOrNull()
    }

    override fun notifyLoaded(viewId: String) {
        // Posted to the main looper because MethodChannel calls must be made on the platform
        // thread, and notifyLoaded can be called from other threads.
        Handler(Looper.getMainLooper()).post {
            sendAdLoadedOnUi(viewId)
        }
    }

    private fun sendAdLoadedOnUi(viewId: String) {

        channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }


    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdStore) {

        mainChannelIntroOne = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_intro_one_method"
        )

        mainChannelIntroOne.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)

        }

        // The factory gets the passed listener, not this manager, so its getAd and notify calls go
        // to that store.
        nativeAdsFactoryIntroOne = NativeAdViewFactory2(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_intro_one", nativeAdsFactoryIntroOne)
    }

    fun sendLoadingEvent(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    // Resumes the waiting load with the loaded ad
    private class AdLoadedListener(
        private val continuation: CancellableContinuation<NativeAd?>
    ) : NativeAd.OnNativeAdLoadedListener {
        override fun onNativeAdLoaded(ad: NativeAd) {
            continuation.resume(ad)
        }
    }

    // Resumes the waiting load with null on failure
    private class NativeAdLoadListener(
        private val continuation: CancellableContinuation<NativeAd?>,
        private val owner: NativeAdsManagerIntroOne,
        private val viewId: String,
        private val height: Double
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()

            owner.reloadAdsIntroOne(viewId, height)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Resuming with null makes loadAdSuspend return null, so no ad is stored for this
            // view.
            continuation.resume(null)
        }
    }

    private class LoadCancelCallback(private val adLoader: AdLoader) {
        fun cancelJob(e: Throwable?) {
            adLoader.isLoading
        }
    }

    /**
     * Stops pending loads and method calls from Flutter; channels and held ads stay in their maps.
     */
    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_one")
        mainChannelIntroOne.setMethodCallHandler(null)
        scope.coroutineContext.cancelChildren()
    }
}
