/*
 * Connects Flutter to Google native ads for one theme through method channels. Dart first sends
 * loadAds with the ad unit id, then assignViewIdAndLoad for each view. The first request for a
 * viewId opens a per-view channel and launches a load on the IO scope. That load suspends on the
 * AdLoader callback, stores the ad under that viewId and asks the factory, on the main thread, to
 * build the view. Loading, loaded and failure notices go back over each view's own channel on the
 * UI thread, while paid events use the main channel. attachToEngine must run before any other
 * method; unregisterFactory detaches the handler and cancels pending loads.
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
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerThemeChristmas(private val context: Context) : NativeAdListener2 {

    private lateinit var mainChannelThemeChristmas: MethodChannel
    private lateinit var nativeAdsFactoryThemeChristmas: NativeAdFactory2
    /**
     * This is the ad unit id set by the Dart loadAds call. It must be set before any load starts,
     * since reading a lateinit var earlier throws.
     */
    private lateinit var idAdsNative: String
    /**
     * The SupervisorJob keeps one failing load from cancelling the other launched loads.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Loaded ads keyed by viewId; a view keeps its ad until Dart reports it disposed.
     */
    private val adsById = ConcurrentHashMap<String, NativeAd>()
    /**
     * A key here marks a view whose first load has already started.
     */
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()


    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdListener2) {
        mainChannelThemeChristmas = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_theme_christmas_method"
        )
        mainChannelThemeChristmas.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> {
                    android.util.Log.e(
                        "loadAds",
                        "NativeAdsManagerThemeChristmas -------"
                    )
                    // Only the ad unit id is stored here; no ad is requested until a view is
                    // assigned.
                    idAdsNative = call.argument<String>("nativeId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "nativeId is missing", null)
                    result.success(null)
                }

                "assignViewIdAndLoad" -> {
                    android.util.Log.e(
                        "assignViewIdAndLoad",
                        "NativeAdsManagerThemeChristmas -------"
                    )
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "height is missing", null)

                    // The first request for a viewId creates its channel and starts a load; later
                    // requests only rebuild the view from stored ads.
                    if (!channelsByViewId.containsKey(viewId)) {
                        val channel = MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeThemeChristmas_$viewId"
                        )
                        channelsByViewId[viewId] = channel
                        loadAdsThemeChristmas(viewId, height)

                    } else {
                        // Only this view is told it is loading.
                        AppLovinSdkUtils.runOnUiThread {
                            notifyLoading(viewId)
                        }
                        nativeAdsFactoryThemeChristmas.createView(viewId, height)
                    }
                    result.success(null)
                }

                "disposed" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                    // Once the channel is removed, later loading or failure callbacks for this
                    // view find no channel and send nothing.
                    channelsByViewId.remove(viewId)
                    nativeAdsFactoryThemeChristmas.disposeView(viewId)
                    adsById.remove(viewId)
                    nativeAdsFactoryThemeChristmas.disposeView(viewId)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
        // The factory gets the listener passed in, not this manager.
        nativeAdsFactoryThemeChristmas = NativeAdFactory2(context, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_factory_theme_christmas",
            nativeAdsFactoryThemeChristmas
        )
    }

    // Suspends until the ad loads (or null on failure); a click on the ad triggers a reload.
    private suspend fun loadAd(adUnitId: String, viewId:String, height: Double): NativeAd? =
        suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { ad -> continuation.resume(ad) }
                .withAdListener(object : AdListener() {
                    // A failed load resumes with null, so the caller can report failure instead of
                    // waiting.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        continuation.resume(null)
                    }
                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click starts a fresh load for the same view and height.
                        reloadAdsThemeChristmas(viewId, height)
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()
                )
                .build()
            adLoader.loadAd(
                AdRequest.Builder().build()
            )
            continuation.invokeOnCancellation { adLoader.isLoading }
        }


    private fun loadAdsThemeChristmas(viewId: String, height: Double) {
        managerScope.launch {
            // Every registered view, not only viewId, is told it is loading before the request.
            for (id in channelsByViewId.keys) {
                AppLovinSdkUtils.runOnUiThread { notifyLoading(id) }
            }
            val newAd = loadAd(idAdsNative, viewId, height)
            newAd?.let {
                adsById[viewId] = it
                // Paid events go over the main channel, with the amount in micros and the current
                // ad unit id.
                it.setOnPaidEventListener { adValue -> mainChannelThemeChristmas.invokeMethod("onPaidEvent", mapOf(
                    "currencyCode" to adValue.currencyCode,
                    "amount" to adValue.valueMicros,
                    "precision" to adValue.precisionType,
                    "idAds" to idAdsNative))}
            }

            // The view is built whenever any ad is stored, not only this one. For example, if view
            // a loaded earlier and the load for view b returns null, adsById still holds a's ad,
            // so createView(b) runs and no failure is sent.
            if (adsById.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryThemeChristmas.createView(viewId, height)
                }
            }
            else {
                // Only when no ads are stored at all does every registered view get onLoadFailed.
                for (id in channelsByViewId.keys) {
                    AppLovinSdkUtils.runOnUiThread {
                        onLoadFailed(id)
                    }
                }
            }
        }
    }

    private fun reloadAdsThemeChristmas(viewId: String, height: Double) {
        managerScope.launch {
            // This sends the loading notice to all views. loadAdsThemeChristmas then launches a
            // separate coroutine that sends it again before loading.
            for (id in channelsByViewId.keys) { AppLovinSdkUtils.runOnUiThread { notifyLoading(id) }
            }
            loadAdsThemeChristmas(viewId, height)
        }
    }

    override fun onLoadFailed(viewId: String) {
        val channel = channelsByViewId[viewId]
        channel?.invokeMethod("onLoadFailed", viewId)
    }
    override fun onAdLoaded(viewId: String) {
        // This is posted to the main looper because MethodChannel calls must run on the platform
        // thread. Callers of onLoadFailed and notifyLoading handle this themselves with
        // runOnUiThread.
        Handler(Looper.getMainLooper()).post {
            val channel = channelsByViewId[viewId]
            channel?.invokeMethod("nativeAdLoaded", viewId)
        }
    }
    override fun getFirstAd(): NativeAd? {
        // ConcurrentHashMap has no insertion order, so this is any stored ad, not necessarily the
        // oldest; it is null when none are stored.
        return adsById.values.firstOrNull()
    }
    fun notifyLoading(viewId: String) {
        val channel = channelsByViewId[viewId]
        channel?.invokeMethod("onLoading", viewId)
    }

    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine,
            "native_factory_theme_christmas"
        )
        mainChannelThemeChristmas.setMethodCallHandler(null)
        // cancelChildren stops running loads but leaves the scope active, so it can launch again.
        managerScope.coroutineContext.cancelChildren()
    }
}
