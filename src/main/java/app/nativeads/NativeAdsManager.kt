/*
 * Bridges Dart and the Google Mobile Ads SDK for native ads. Dart first sets an ad unit id with
 * loadAds, then asks for each view id through assignViewIdAndLoad on the main channel. Each new
 * view id gets its own method channel, and a coroutine loads the ad, caches it per view and hands
 * the view to the factory. Status callbacks go back to Dart over the per-view channels, and paid
 * events over the main channel. attachToEngine must run before anything else, since the main
 * channel and the factory are lateinit.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManager(private val context: Context) : NativeAdLoader {
    /**
     * Loaded ads by view id; a view whose load fails gets no entry.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * Per-view channels by view id. A key here also marks the view as already requested, and every
     * key receives the onLoading and onLoadFailed broadcasts.
     */
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var mainChannelIntroThree: MethodChannel
    /**
     * IO dispatcher for the load work; the SupervisorJob keeps one failed load from cancelling the
     * others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var nativeAdsFactoryIntroThree: NativeAdViewFactory4
    /**
     * Set only by the loadAds method call; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var idAdsNative: String

    private fun handleMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // A call without nativeId is answered with an error and the previous id stays. This
                // call must arrive before the first assignViewIdAndLoad, since loadAds reads
                // idAdsNative.
                idAdsNative = call.argument("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }
            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                channelsByViewId.remove(viewId)
                nativeAdsFactoryIntroThree.removeView(viewId)
                // This drops the disposed view's cached ad; other views keep theirs.
                nativeAds.remove(viewId)
                nativeAdsFactoryIntroThree.removeView(viewId)
                result.success(null)
            }
            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)
                // The first request for a view id creates its channel and starts a load. Later
                // requests only redisplay at the given height.
                if (!channelsByViewId.containsKey(viewId)) {
                    channelsByViewId[viewId] = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeIntroThree_$viewId"
                    )
                    loadAds(viewId, height)
                } else {
                    // Only viewId is told it is loading.
                    AppLovinSdkUtils.runOnUiThread {
                        onLoading(viewId)
                    }
                    // A repeat request starts no new load.
                    nativeAdsFactoryIntroThree.addView(viewId, height)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Suspends until the loader reports either a loaded ad or a failure, turning the callback API
     * into a nullable result where null means the load failed.
     */
    private suspend fun requestNativeAd(
        adUnitId: String,
        viewId: String,
        height: Double
    ): NativeAd? {
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                    override fun onNativeAdLoaded(ad: NativeAd) {
                        continuation.resume(ad)
                    }
                })
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click on the ad starts a fresh load for the same view at the same
                        // height.
                        reloadAds(viewId, height)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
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

            continuation.invokeOnCancellation {
                adLoader.isLoading
            }
        }
    }

    /**
     * Loads an ad for viewId in the background. Every registered view is first told it is loading.
     * On success the ad is cached and its paid events are forwarded. Finally the view is added, or
     * every view is told the load failed.
     */
    private fun loadAds(viewId: String, height: Double) {
        scope.launch {
            channelsByViewId.keys.forEach {
                AppLovinSdkUtils.runOnUiThread {
                    onLoading(it)
                }
            }

            val ad = requestNativeAd(idAdsNative, viewId, height)
            if (ad != null) {
                nativeAds[viewId] = ad

                // The lambda reads idAdsNative when the event fires, so it reports the unit id
                // current at that moment. That id may differ from the one that loaded the ad. The
                // amount is in micro-units of the currency, so 1500 means 0.0015.
                ad.setOnPaidEventListener {
                    mainChannelIntroThree.invokeMethod(
                        "onPaidEvent",
                        mapOf(
                            "currencyCode" to it.currencyCode,
                            "amount" to it.valueMicros,
                            "precision" to it.precisionType,
                            "idAds" to idAdsNative
                        )
                    )
                }
            }

            // The check covers all cached ads, not just this view's. If viewId failed but another
            // view has an ad, viewId is still added; only when no ad is cached at all does every
            // view get onLoadFailed.
            if (nativeAds.isNotEmpty()) {
                // addView touches views, so it must run on the main thread.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroThree.addView(viewId, height)
                }
            } else {
                channelsByViewId.keys.forEach {
                    AppLovinSdkUtils.runOnUiThread {
                        onLoadFailed(it)
                    }
                }
            }
        }
    }

    /**
     * Called from the click listener; tells every view it is loading, then hands over to loadAds,
     * which starts its own coroutine.
     */
    private fun reloadAds(viewId: String, height: Double) {
        scope.launch {
            channelsByViewId.keys.forEach {
                AppLovinSdkUtils.runOnUiThread {
                    onLoading(it)
                }
            }
            loadAds(viewId, height)
        }
    }


    /**
     * Like onLoading, this calls the channel directly, so callers must already be on the main
     * thread, as Flutter channels require; an unknown view id is ignored.
     */
    override fun onLoadFailed(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdLoaded(viewId: String) {
        // Posts to the main looper itself, so unlike the other two callbacks this one can be
        // called from any thread.
        Handler(Looper.getMainLooper()).post {
            channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun onLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)
    }

    /**
     * Returns whichever cached ad the map yields first, not one tied to a particular view; null
     * when nothing is cached.
     */
    override fun getAd(): NativeAd? {
        return nativeAds.values.firstOrNull()
    }


    /**
     * Must run before any Dart call arrives, since it creates the main channel and the factory
     * that the handlers use; listener is passed only to the factory.
     */
    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdLoader) {
        mainChannelIntroThree = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_intro_three_method"
        )
        mainChannelIntroThree.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        nativeAdsFactoryIntroThree = NativeAdViewFactory4(context, listener)
        flutterEngine.platformViewsController
            .registry
            .registerViewFactory("native_factory_intro_three", nativeAdsFactoryIntroThree)
    }

    /**
     * Calling this before attachToEngine throws, because the main channel is lateinit.
     */
    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine, "native_factory_intro_three"
        )
        mainChannelIntroThree.setMethodCallHandler(null)
        // Cancels running loads but leaves the scope itself active, so later launches still work.
        scope.coroutineContext.cancelChildren()
    }
}
