/*
 * Serves the "native_custom_widget_method" channel from Dart and loads native ads for custom
 * widget views. "loadAds" stores the ad unit id; "assignViewIdAndLoad" opens a per-view channel
 * and starts a load in an IO coroutine, and repeated requests for the same view only rebuild it.
 * Loaded ads are kept per view id, and views are built by a shared factory on the main thread.
 * Status reaches Dart through the per-view channels, and paid events go through the main channel.
 * "disposed" clears a view's channel, ad and factory view.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class NativeAdsManagerCustomWidget(private val context: Context) : NativeAdsManagerListener {

    /**
     * Both lateinit values are set only through attach and "loadAds"; "loadAds" must arrive before
     * the first load, or reading idAdsNative throws.
     */
    private lateinit var nativeAdsFactoryCustomWidget: NativeAdFactory
    private lateinit var idAdsNative: String
    private lateinit var mainChannelCustomWidget: MethodChannel
    /**
     * Written from IO coroutines and read on the main thread, hence the concurrent maps.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * A key here marks that the view id already started its first load; "disposed" removes it, so
     * a later request loads a new ad again.
     */
    private val channels = ConcurrentHashMap<String, MethodChannel>()

    /**
     * SupervisorJob keeps one failed load from cancelling the other loads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun attach(flutterEngine: FlutterEngine, listener: NativeAdsManagerListener) {
        mainChannelCustomWidget = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_custom_widget_method")

        mainChannelCustomWidget.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> {
                    call.argument<String>("nativeId")?.also { idAdsNative = it }
                        ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                    result.success(null)
                }
                "disposed" -> {
                    call.argument<String>("viewId")?.also {
                        channels.remove(it)
                        nativeAdsFactoryCustomWidget.removeView(it)
                        nativeAds.remove(it)
                        nativeAdsFactoryCustomWidget.removeView(it)
                    } ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    result.success(null)
                }
                "assignViewIdAndLoad" -> {
                    // A missing viewId or height ends the call with an error and no action.
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "height is missing", null)

                    // The first request for a view id opens its channel and fetches a new ad.
                    // Later requests reuse stored ads and only rebuild the view.
                    if (!channels.containsKey(viewId)) {
                        // The per-view channel name adds the id, e.g. viewId "a1" gives
                        // "adsNativeCustomWidget_a1".
                        channels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeCustomWidget_$viewId")
                        loadAdsCustomWidget(viewId, height)
                    } else {
                        AppLovinSdkUtils.runOnUiThread { notifyLoading(viewId) }
                        nativeAdsFactoryCustomWidget.createView(viewId, height)
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // The factory gets the listener passed to attach, not this manager.
        nativeAdsFactoryCustomWidget = NativeAdFactory(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_custom_widget", nativeAdsFactoryCustomWidget)
    }

    /**
     * cancelChildren stops in-flight loads but leaves the scope usable for a later attach.
     */
    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_custom_widget")
        mainChannelCustomWidget.setMethodCallHandler(null)
        scope.coroutineContext.cancelChildren()
    }

    private fun loadAdsCustomWidget(viewId: String, height: Double) {
        scope.launch {
            // Every known view is told it is loading, not only viewId.
            channels.keys.forEach { AppLovinSdkUtils.runOnUiThread { notifyLoading(it) } }

            // Suspends until the ad loads or fails; a null result stores nothing.
            requestAd(idAdsNative, viewId, height)?.let { ad ->
                nativeAds[viewId] = ad
                // The paid-event map reads idAdsNative when the event fires, so it carries the
                // latest id set by "loadAds".
                ad.setOnPaidEventListener { value ->
                    mainChannelCustomWidget.invokeMethod("onPaidEvent", mapOf(
                        "currencyCode" to value.currencyCode,
                        "amount" to value.valueMicros,
                        "precision" to value.precisionType,
                        "idAds" to idAdsNative
                    ))
                }
            }

            // This tests for any stored ad, not this view's: if view "a" holds an ad and the load
            // for "b" fails, createView still runs for "b".
            if (nativeAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryCustomWidget.createView(viewId, height)
                }
            } else {
                // Failure reaches every channel only when no view holds an ad at all.
                channels.keys.forEach { AppLovinSdkUtils.runOnUiThread { onLoadFailed(it) } }
            }
        }
    }

    /**
     * Runs after an ad click; views get onLoading here and again inside loadAdsCustomWidget.
     */
    private fun reloadAdsCustomWidget(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { AppLovinSdkUtils.runOnUiThread { notifyLoading(it) } }
            loadAdsCustomWidget(viewId, height)
        }
    }

    /**
     * Turns the AdLoader callbacks into one result: the ad on load, or null on failure. The
     * listener stays on the ad, so each later click starts a reload with this viewId and height.
     */
    private suspend fun requestAd(nativeId: String, viewId: String, height: Double): NativeAd? =
        suspendCancellableCoroutine { cont ->
            val adLoader = AdLoader.Builder(context, nativeId)
                .forNativeAd(NativeAd.OnNativeAdLoadedListener { cont.resume(it) })
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        reloadAdsCustomWidget(viewId, height)
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) = cont.resume(null)
                })
                .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
            cont.invokeOnCancellation { adLoader.isLoading }
        }

    override fun onLoadFailed(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    /**
     * Posts to the main looper because channel calls must run on the platform main thread.
     */
    override fun onLoading(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * Map iteration order is not defined, so with several stored ads the one returned is not tied
     * to any view.
     */
    override fun getAd(): NativeAd? {
        return nativeAds.values.firstOrNull()
    }

    /**
     * Calls the channel directly, so callers wrap it in runOnUiThread.
     */
    fun notifyLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }
}
