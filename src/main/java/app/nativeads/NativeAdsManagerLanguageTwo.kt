/*
 * Loads Google native ads on an IO coroutine scope, keeps them by view id, and talks to Flutter
 * over one main channel plus one channel per view. register must run first, because it creates the
 * main channel, its call handler and the view factory. Flutter then sends "loadAds" to store the
 * ad unit id and "assignViewIdAndLoad" for each view. A new view gets its own channel and a fetch;
 * loading and failure go out to every view channel, and a successful result builds the view
 * through the factory. Clicks start a reload, paid events go out on the main channel, and
 * unregister stops running loads.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

class NativeAdsManagerLanguageTwo(private val context: Context) : NativeAdHost {

    /**
     * Ads are keyed by view id, yet getFirstAd returns whichever value the map iterates first, so
     * a view can show an ad fetched for another view.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var nativeAdsFactoryLanguageTwo: NativeAdsFactoryLanguageTwo
    private lateinit var mainChannelLanguageTwo: MethodChannel
    /**
     * Set only by "loadAds", so a fetch started before that call reads an uninitialized lateinit
     * property.
     */
    private lateinit var idAdsNative: String

    // Scope untuk load
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun notifyLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun getFirstAd(): NativeAd? {
        return loadedAds.values.firstOrNull()
    }

    /**
     * Posted to the main looper so callers on any thread can use it; the channel call runs later,
     * after the caller returns.
     */
    override fun notifyAdLoaded(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    fun notifyLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    private fun notifyLoadingOnUi(viewId: String) {
        notifyLoading(viewId)
    }

    private fun notifyLoadFailedOnUi(viewId: String) {
        notifyLoadFailed(viewId)
    }

    /**
     * amount is in micros, so 250000 means 0.25 units of currencyCode; idAds is the unit id
     * current when the event fires.
     */
    private fun sendPaidEvent(adValue: AdValue) {
        mainChannelLanguageTwo.invokeMethod(
            "onPaidEvent", mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to idAdsNative
            )
        )
    }

    private suspend fun fetchNativeAdSuspend(
        nativeId: String,
        viewId: String,
        height: Double
    ): NativeAd? {
        // Resumes with the ad on success and with null on error. Cancelling the coroutine calls
        // isLoading on the loader.
        return suspendCancellableCoroutine { cont ->
            val adLoader = AdLoader.Builder(context, nativeId)
                .forNativeAd { ad -> cont.resume(ad) }
                .withAdListener(object : AdListener() {
                    // A click starts a fresh fetch for this view, which replaces its stored ad if
                    // the fetch succeeds.
                    override fun onAdClicked() {
                        super.onAdClicked()
                        reloadAdsLanguageTwo(viewId, height)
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
            cont.invokeOnCancellation { adLoader.isLoading }
        }
    }

    private fun loadAdsLanguageTwo(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { id ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoadingOnUi(id)
                }
            }
            // A failed fetch leaves loadedAds untouched, and the paid listener is attached only to
            // ads that arrive.
            fetchNativeAdSuspend(idAdsNative, viewId, height)?.also { ad ->
                loadedAds[viewId] = ad
                ad.setOnPaidEventListener { adValue -> sendPaidEvent(adValue) }
            }
            // Checks the ads of every view, not just this one: if view A's fetch fails while view
            // B holds an ad, createView(A) still runs and shows B's ad.
            if (loadedAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    // Switched to Main because createView changes the factory's view map and
                    // notifies channels.
                    nativeAdsFactoryLanguageTwo.createView(viewId, height)
                }

            } else {
                // Failure reaches every view channel, and only when no view has any stored ad.
                channels.keys.forEach { id ->
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadFailedOnUi(id)
                    }
                }
            }
        }
    }

    private fun reloadAdsLanguageTwo(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { id ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoadingOnUi(id)
                }
            }
            // loadAdsLanguageTwo broadcasts loading again, so each channel present at that moment
            // receives onLoading twice per reload.
            loadAdsLanguageTwo(viewId, height)
        }
    }

    fun register(flutterEngine: FlutterEngine, listener: NativeAdHost) {
        mainChannelLanguageTwo = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_language_two_method"
        )
        mainChannelLanguageTwo.setMethodCallHandler { call, result -> handleMethodCall(flutterEngine, call, result) }
        // The factory shows ads and sends notifications through the listener argument, not through
        // this manager.
        nativeAdsFactoryLanguageTwo = NativeAdsFactoryLanguageTwo(context, listener)
        // Flutter platform views of this type are built by the factory's create, which needs
        // createView to have run for their viewId.
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_language_two", nativeAdsFactoryLanguageTwo)
    }

    private fun handleMethodCall(engine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // Only records the unit id; fetching waits for "assignViewIdAndLoad".
                idAdsNative = call.argument<String>("nativeId") ?: return result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                result.success(null)
            }

            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                channels.remove(viewId)
                nativeAdsFactoryLanguageTwo.disposeView(viewId)
                // This drops only this view's stored ad; other views keep theirs.
                loadedAds.remove(viewId)
                nativeAdsFactoryLanguageTwo.disposeView(viewId)
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                val viewId: String = call.argument("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)
                // A new id gets the channel "adsNativeLanguageTwo_<viewId>" and a fetch. A known
                // id skips fetching and rebuilds the view from ads already stored.
                if (!channels.containsKey(viewId)) {
                    channels[viewId] =
                        MethodChannel(
                            engine.dartExecutor.binaryMessenger,
                            "adsNativeLanguageTwo_${viewId}"
                        )
                    loadAdsLanguageTwo(viewId, height)
                } else {
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadingOnUi(viewId)
                    }
                    nativeAdsFactoryLanguageTwo.createView(viewId, height)
                }
                // Replies before any fetch finishes, and results arrive later on the view's own
                // channel.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun unregister(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_language_two")
        mainChannelLanguageTwo.setMethodCallHandler(null)
        // Cancels running loads but leaves the scope usable for later launches.
        scope.coroutineContext.cancelChildren()
    }
}
