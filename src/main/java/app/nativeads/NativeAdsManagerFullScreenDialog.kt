/*
 * Loads native ads for the full-screen dialog placement and reports on them over Flutter method
 * channels. attachToEngine opens the main channel "native_full_screen_dialog", routes its calls to
 * handleFlutterCall and registers a NativeAdItemListFactory for the platform view. Dart first
 * sends loadAds with unit ids, then assignViewIdAndLoad for each view. That fetches one ad per id
 * on Dispatchers.IO, stores the results in nativeAds by unit id and, back on the main thread, has
 * the factory build the view. Each view gets its own channel "adsNativeFullScreenDialog_<viewId>"
 * for onLoading, nativeAdLoaded and onLoadFailed, and a click on an ad starts a new load.
 */
package app.nativeads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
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
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerFullScreenDialog(
    private val appContext: Context
) : NativeAdListener {

    /**
     * The unit ids from the latest loadAds; each load reads them once when its coroutine starts.
     */
    private var nativeIds: List<String> = emptyList()

    // nativeId → NativeAd
    private val nativeAds: ConcurrentHashMap<String, NativeAd> = ConcurrentHashMap()

    // Channel con lưu theo viewId
    private val channelMap: ConcurrentHashMap<String, MethodChannel> = ConcurrentHashMap()

    /**
     * SupervisorJob keeps one failing load from cancelling the scope's other coroutines.
     */
    private val pluginScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Set in attachToEngine, which must run before any Flutter call reaches handleFlutterCall.
     */
    private lateinit var nativeAdsFactoryFullScreen: NativeAdItemListFactory

    /**
     * Carries loadAds, assignViewIdAndLoad and disposed from Dart, and the onPaidEvent calls back
     * to it.
     */
    private lateinit var mainChannelFullScreen: MethodChannel

    private fun handleFlutterCall(
        call: MethodCall,
        result: MethodChannel.Result,
        flutterEngine: FlutterEngine
    ) {
        when (call.method) {
            "loadAds" -> {
                Log.e("loadAds", "loadAds------- ")
                // This only stores the ids, and nothing is fetched until assignViewIdAndLoad. A
                // missing argument clears the list.
                nativeIds = call.argument<List<String>>("nativeIds") ?: emptyList()
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                Log.e("assignViewIdAndLoad", "assignViewIdAndLoad------- ")
                // Returning result.error ends the branch without loading. Height must arrive as a
                // Dart double, such as 320.0.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)

                // The load runs in its own coroutine and returns at once, so the reply below does
                // not wait for any ad; Dart learns the outcome later on the view's channel.
                loadAdsFullScreen(viewId, height)

                // An existing channel for this viewId is kept, so repeated calls do not replace
                // it.
                if (!channelMap.containsKey(viewId)) {
                    channelMap[viewId] =
                        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeFullScreenDialog_${viewId}")
                }
                result.success(null)
            }

            "disposed" -> {
                // Disposing a view leaves nativeAds as they are, so a later load for another view
                // still finds them.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                // After removal, broadcasts to all channels no longer reach this view.
                channelMap.remove(viewId)
                nativeAdsFactoryFullScreen.disposeView(viewId)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }


    /**
     * Suspends until the loader delivers an ad or reports a failure, so the caller gets either the
     * ad or null. viewId and height are only kept for the click reload.
     */
    private suspend fun fetchNativeAd(nativeId:String, viewId: String, height: Double): NativeAd? =
        suspendCancellableCoroutine { cont ->
            val loader = AdLoader.Builder(appContext, nativeId)
                .forNativeAd { nativeAd ->
                    cont.resume(nativeAd)
                }
                .withAdListener(
                    object : AdListener() {
                        override fun onAdClicked() {
                            super.onAdClicked()
                            // A click starts a new full load for this view with the same height.
                            reloadAdsFullScreen(viewId, height)
                        }
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            // Resuming with null instead of throwing lets one failed id leave the
                            // other requests and awaitAll unaffected.
                            cont.resume(null)
                        }
                    }
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()

            loader.loadAd(
                AdRequest.Builder().build()
            )

            cont.invokeOnCancellation {
                loader.isLoading
            }
        }

    private fun loadAdsFullScreen(viewId: String, height: Double) {
        pluginScope.launch {
            // One request per id runs concurrently. awaitAll keeps list order, so results[i]
            // belongs to ids[i], the nativeIds read once here. An empty nativeIds yields no requests.
            val ids = nativeIds
            // For example, with nativeIds ["a", "b"] where "a" fails, results is [null, adB] and
            // only "b" is stored.
            val results = ids.map { id ->
                async { fetchNativeAd(id, viewId, height) }
            }.awaitAll()

            results.forEachIndexed { i, ad ->
                if (ad != null) {
                    // A later ad for the same nativeId replaces and destroys the earlier one.
                    nativeAds.put(ids[i], ad)?.destroy()
                    // The paid callback is posted to the main looper because Flutter method
                    // channels must be called on the platform thread. The amount is in micros,
                    // e.g. 1500000 for 1.5 in the currency.
                    ad.setOnPaidEventListener { paid ->
                        Handler(Looper.getMainLooper()).post {
                            // Paid events go on the shared main channel and name the ad unit, not
                            // the view.
                            mainChannelFullScreen.invokeMethod(
                                "onPaidEvent",
                                mapOf(
                                    "currencyCode" to paid.currencyCode,
                                    "amount" to paid.valueMicros,
                                    "precision" to paid.precisionType,
                                    "idAds" to ids[i],
                                )
                            )
                        }
                    }
                }
            }

            // nativeAds is never cleared here, so ads from earlier loads keep this branch true
            // even when every request in this round failed.
            if (nativeAds.isNotEmpty()) {
                // Views are created and filled on the main thread, while the fetching above runs
                // on Dispatchers.IO.
                withContext(Dispatchers.Main) {
                    // A view is created on every round that finds any stored ad, and the factory
                    // is then given the first stored ad from getNativeAd.
                    nativeAdsFactoryFullScreen.createView(viewId, height)
                    nativeAdsFactoryFullScreen.onAdLoaded(getNativeAd())
                }
            } else {
                // The lambda's viewId shadows the parameter, so a failed load notifies every
                // registered channel, not only the requesting view.
                channelMap.forEach { (viewId, _) ->
                    AppLovinSdkUtils.runOnUiThread {
                        notifyLoadFailed(viewId)
                    }
                }
            }
        }
    }

    private fun notifyChannelAdLoaded(viewId: String) {
        // A viewId with no channel, such as one already disposed, gets no message.
        channelMap[viewId]?.invokeMethod(
            "nativeAdLoaded",
            viewId
        )
    }

    private fun notifyLoadFailed(viewId: String) {
        onLoadFailed(viewId)
    }

    private fun notifyLoading(viewId: String) {
        onLoading(viewId)
    }

    override fun onLoading(viewId:String) {
        channelMap[viewId]?.invokeMethod(
            "onLoading",
            viewId
        )
    }

    override fun onLoadFailed(viewId: String) {
        channelMap[viewId]?.invokeMethod(
            "onLoadFailed",
            viewId
        )
    }

    override fun getNativeAd(): NativeAd? {
        // With several ads stored, this returns the first in HashMap iteration order, which need
        // not match nativeIds order.
        return nativeAds.values.firstOrNull()
    }

    private fun reloadAdsFullScreen(viewId: String, height: Double) {
        // The loading notices are posted to the UI thread, and loadAdsFullScreen launches a
        // further coroutine. The notices are therefore queued before the new load is launched, but
        // delivered asynchronously.
        pluginScope.launch {
            // This also shadows viewId, so every registered view is told it is loading, then the
            // clicked view reloads.
            channelMap.forEach { (viewId, _) ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoading(viewId)
                }
            }

            loadAdsFullScreen(viewId, height)
        }
    }

    /**
     * Part of the NativeAdListener side; posting keeps the channel call on the main thread
     * whatever thread reports the load.
     */
    override fun onAdLoaded(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            notifyChannelAdLoaded(viewId)
        }
    }


    /**
     * Must run once before anything else: it sets both lateinit fields, so detachFromEngine before
     * it would throw. The listener given here goes to the factory, and when it is this manager the
     * factory's reports come back through the overrides above.
     */
    fun attachToEngine(
        flutterEngine: FlutterEngine,
        adsNativeListener: NativeAdListener
    ) {
        mainChannelFullScreen = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_full_screen_dialog"
        )
        mainChannelFullScreen.setMethodCallHandler { call, result ->
            handleFlutterCall(call, result, flutterEngine)
        }

        nativeAdsFactoryFullScreen = NativeAdItemListFactory(
            appContext,
            adsNativeListener
        )
        // Flutter's create calls for the view type "native_factory_full_screen_dialog" reach the
        // factory through this registration.
        flutterEngine.platformViewsController.registry
            .also { registry ->
                registry.registerViewFactory(
                    "native_factory_full_screen_dialog",
                    nativeAdsFactoryFullScreen
                )
            }
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(
            flutterEngine,
            "native_factory_full_screen_dialog"
        )
        // With the handler cleared, Dart calls on the main channel are no longer answered here.
        mainChannelFullScreen.setMethodCallHandler(null)
        // cancelChildren stops running loads but leaves the scope itself active, so loads launched
        // after a later attachToEngine still run. Ads already in nativeAds are kept.
        pluginScope.coroutineContext.cancelChildren()
    }

}
