/*
 * Drives native ad loading for Flutter views over one shared method channel plus a per-view
 * channel named from each view id. Flutter calls loadAds to store the ad unit id, then
 * assignViewIdAndLoad for each view. The first request for an id opens its channel and launches a
 * coroutine that requests an ad, caches it by view id and has the factory build the view on the
 * main thread. Loading, failure and paid events go back to Flutter over these channels.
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

class NativeAdsManagerLanguageOne(private val context: Context) : NativeAdProvider2 {
    /**
     * Cached ads keyed by the view id whose load produced them; concurrent because IO coroutines
     * write it while main-thread calls read and remove entries.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    private lateinit var nativeAdsFactoryLanguageOne: NativeAdSimpleViewFactory
    private lateinit var mainChannelLanguageOne: MethodChannel
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Ad unit id from the last loadAds call; requestAd reads it, so loadAds must arrive before the
     * first assignViewIdAndLoad or the load coroutine fails on an uninitialized property.
     */
    private lateinit var idAdsNative: String

    /**
     * SupervisorJob keeps one failed load from cancelling the others, and detachFromEngine cancels
     * only the children, so the scope can launch again later.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun handleCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                idAdsNative = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "disposed" -> {
                // The channel is removed first, so any later onLoading or onLoadFailed aimed at
                // this id is dropped.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                channels.remove(viewId)
                nativeAdsFactoryLanguageOne.disposeView(viewId)
                // This drops only the disposed view's cached ad; other views keep theirs.
                nativeAds.remove(viewId)
                nativeAdsFactoryLanguageOne.disposeView(viewId)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)

                // Only the first request for a view id starts a network load. Later requests
                // notify this view's channel and build the view from whatever ad is cached.
                if (!channels.containsKey(viewId)) {
                    channels[viewId] = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeLanguageOne_$viewId"
                    )
                    loadAdsLanguageOne(viewId, height)
                } else {
                    // The loading notice goes through the UI thread, and the view is then built
                    // from the cache without a new request.
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoading(viewId)
                    }
                    nativeAdsFactoryLanguageOne.createView(viewId, height)

                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * amount is in micro units of the currency, so 1500000 means 1.5; idAds is whatever ad unit id
     * is current when the event fires.
     */
    private fun notifyPaidEvent(adValue: AdValue) {
        mainChannelLanguageOne.invokeMethod(
            "onPaidEvent", mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to idAdsNative
            )
        )
    }

    /**
     * Suspends until the loader reports either a loaded ad or a load failure, resuming with the ad
     * or with null; viewId and height are used only for the click-triggered reload.
     */
    private suspend fun requestAd(nativeId: String, viewId: String, height: Double): NativeAd? {
        return suspendCancellableCoroutine { cont ->
            val adLoader = AdLoader.Builder(context, nativeId)
                .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                    override fun onNativeAdLoaded(ad: NativeAd) {
                        cont.resume(ad)
                    }
                }).withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        // On a click, a new load starts for the same view and height.
                        reloadAdsLanguageOne(viewId, height)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        cont.resume(null)
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )

                .build()
            adLoader.loadAd(AdRequest.Builder().build())

            cont.invokeOnCancellation {
                adLoader.isLoading
            }
        }
    }

    /**
     * First marks every known view as loading, then awaits one ad for this view. The view is built
     * whenever any ad is cached, not only one for this view: if view B's request fails while view
     * A's ad is cached, B is still built. Only with an empty cache does every channel get
     * onLoadFailed.
     */
    private fun loadAdsLanguageOne(viewId: String, height: Double) {
        scope.launch {
            for (channelKey in channels.keys) {
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoading(channelKey)
                }
            }

            val ad = requestAd(idAdsNative, viewId, height)

            ad?.let {
                nativeAds[viewId] = it
                it.setOnPaidEventListener { adValue ->
                    notifyPaidEvent(adValue)
                }
            }

            when {
                nativeAds.isNotEmpty() -> {
                    withContext(Dispatchers.Main) {
                        nativeAdsFactoryLanguageOne.createView(viewId, height)
                    }
                }

                else -> {
                    for (channelKey in channels.keys) {
                        AppLovinSdkUtils.runOnUiThread {
                            disposeView(channelKey)
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every view as loading, then starts a fresh load in a separate coroutine, which marks
     * them all as loading again.
     */
    private fun reloadAdsLanguageOne(viewId: String, height: Double) {
        scope.launch {
            for (channelKey in channels.keys) {
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoading(channelKey)
                }
            }
            loadAdsLanguageOne(viewId, height)
        }
    }

    /**
     * Releases nothing; it only sends onLoadFailed to this view's channel, if one is still
     * registered.
     */
    override fun disposeView(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    /**
     * Posted to the main looper so the channel call runs on the UI thread from any caller; the
     * method sent is nativeAdLoaded, not onLoading.
     */
    override fun onLoading(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    // Returns any cached ad, or null when none has been loaded
    override fun getAd(): NativeAd? {
        // Returns the first entry the map iterates, so with several cached ads which one comes
        // back is not fixed.
        for (nativeAdEntry in nativeAds) {
            return nativeAdEntry.value
        }
        return null
    }

    /**
     * The factory receives the listener given here rather than this manager, so the ads it shows
     * come from that provider.
     */
    fun attachToEngine(
        flutterEngine: FlutterEngine,
        listener: NativeAdProvider2
    ) {
        mainChannelLanguageOne = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_language_one_method"
        )
        mainChannelLanguageOne.setMethodCallHandler { call, result ->
            handleCall(flutterEngine, call, result)
        }
        nativeAdsFactoryLanguageOne = NativeAdSimpleViewFactory(context, listener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_language_one", nativeAdsFactoryLanguageOne)
    }


    fun notifyLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    /**
     * Cancels running load coroutines and stops handling calls on the shared channel; per-view
     * channels and cached ads are kept.
     */
    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine,
            "native_factory_language_one"
        )
        mainChannelLanguageOne.setMethodCallHandler(null)
        scope.coroutineContext.cancelChildren()
    }
}
