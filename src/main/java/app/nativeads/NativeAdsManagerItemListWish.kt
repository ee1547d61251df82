/*
 * Loads native ads for Flutter wish-list items and routes them to platform views. A shared method
 * channel receives the ad unit ids, per-view load requests and disposal. A separate channel per
 * view id carries load status back to Dart. Each load requests every configured unit id in
 * parallel on a background scope and keeps one ad per view id in adsByViewId. That ad is bound to
 * the view through the view factory on the main thread. attachToEngine must run before any Dart
 * call, and detachFromEngine cancels loads still in flight.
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
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerItemListWish(private val context: Context) : NativeAdCallback {

    private lateinit var mainChannelItemListWish: MethodChannel
    private lateinit var nativeAdsFactoryItemListWish: NativeAdViewFactory5
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and cancelChildren on detach
     * stops loads without closing the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Holds at most one ad per view id, and a replaced ad is destroyed by whoever replaces it.
     */
    private val adsByViewId = ConcurrentHashMap<String, NativeAd>()

    /**
     * Its keys also record which view ids have already started a load.
     */
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()
    /**
     * The ad unit ids stay empty until Dart calls "loadAds", and with no ids a load makes no
     * requests and reports onLoadFailed.
     */
    private var nativeIds: List<String> = emptyList()

    override fun onAdLoaded(viewId: String) {
        // Posting to the main looper keeps the channel call on the main thread whatever thread
        // reports the load.
        Handler(Looper.getMainLooper()).post {
            channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun onLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)
    }

    override fun onLoadFailed(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun getLoadedAd(viewId: String): NativeAd? = adsByViewId[viewId]

    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdCallback) {
        mainChannelItemListWish =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_item_list_wish_method").apply {
                setMethodCallHandler { call, result ->
                    when (call.method ?: return@setMethodCallHandler) {
                        "disposed" -> {
                            // Every per-view channel is dropped and every stored ad is destroyed,
                            // so the next "assignViewIdAndLoad" for any id starts a fresh load.
                            channelsByViewId.clear()
                            adsByViewId.values.forEach { it.destroy() }
                            adsByViewId.clear()
                            result.success(null)
                        }

                        "loadAds" -> {
                            // A missing argument is treated as no ids.
                            nativeIds = call.argument<List<String>>("nativeIds") ?: emptyList()
                            result.success(null)
                        }

                        "assignViewIdAndLoad" -> {
                            // A missing viewId or height is answered with an error.
                            val viewId =
                                call.argument<String>("viewId") ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "viewId is missing", null)
                            val height =
                                call.argument<Double>("height")
                                    ?: return@setMethodCallHandler result.error("INVALID_ARGUMENT", "height is missing", null)

                            // A view id seen for the first time starts a load and gets its own
                            // channel, named after the id.
                            if (!channelsByViewId.containsKey(viewId)) {
                                loadAds(viewId)
                                channelsByViewId[viewId] =
                                    MethodChannel(
                                        flutterEngine.dartExecutor.binaryMessenger,
                                        "adsNativeItemListWish_$viewId"
                                    )
                                nativeAdsFactoryItemListWish.createView(viewId, height)
                            } else {
                                // A known view id, for example one whose view Flutter recreated,
                                // gets a new view bound to the stored ad. That ad may still be
                                // null if its load has not finished.
                                nativeAdsFactoryItemListWish.createView(viewId, height)
                                nativeAdsFactoryItemListWish.bindAd(viewId, adsByViewId[viewId])
                            }
                            result.success(null)
                        }

                        else -> result.notImplemented()
                    }
                }
            }

        // The factory gets the caller's listener, not this manager.
        nativeAdsFactoryItemListWish = NativeAdViewFactory5(context, listener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_item_list_wish", nativeAdsFactoryItemListWish)
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_wish")
        mainChannelItemListWish.setMethodCallHandler(null)
        // Pending loads are cancelled, but ads already stored are kept.
        scope.coroutineContext.cancelChildren()
    }

    private fun loadAds(viewId: String) {
        scope.launch {
            // One request is made per configured id, all running at once, and onLoading fires once
            // per id. The ids are read once, so a later "loadAds" can't change which id an ad
            // reports.
            val ids = nativeIds
            val deferred = ids.map { id ->
                AppLovinSdkUtils.runOnUiThread { onLoading(viewId) }
                async { awaitNativeAd(id, viewId) }
            }

            val ads = deferred.awaitAll()

            // Each non-null ad replaces and destroys the last, so with ids [A, B] both loading, B
            // is kept. Paid events report its own id by index.
            ads.forEachIndexed { index, ad ->
                if (ad != null) {
                    adsByViewId.put(viewId, ad)?.destroy()

                    ad.setOnPaidEventListener {
                        mainChannelItemListWish.invokeMethod(
                            "onPaidEvent",
                            mapOf(
                                "currencyCode" to it.currencyCode,
                                "amount" to it.valueMicros,
                                "precision" to it.precisionType,
                                "idAds" to ids[index]
                            )
                        )
                    }
                }
            }

            // A stored ad is bound on the main thread. Otherwise Dart is told the load failed.
            if (adsByViewId.containsKey(viewId)) {
                withContext(Dispatchers.Main) { nativeAdsFactoryItemListWish.bindAd(viewId, adsByViewId[viewId]) }
            } else {
                AppLovinSdkUtils.runOnUiThread { onLoadFailed(viewId) }
            }
        }
    }

    /**
     * Turns the AdLoader callbacks into one suspend result, which is the loaded ad or null when
     * the request fails.
     */
    private suspend fun awaitNativeAd(
        nativeId: String,
        viewId: String
    ): NativeAd? = suspendCancellableCoroutine { cont ->
        val loader = AdLoader.Builder(context, nativeId)
            .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) = cont.resume(ad)
            })
            .withAdListener(object : AdListener() {
                // A click destroys the ad shown for this view and starts a new load for the same
                // view id, so the clicked ad gets replaced.
                override fun onAdClicked() {
                    super.onAdClicked()
                    adsByViewId.remove(viewId)?.destroy()
                    loadAds(viewId)
                }

                override fun onAdFailedToLoad(e: LoadAdError) = cont.resume(null)
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        loader.loadAd(AdRequest.Builder().build())

        cont.invokeOnCancellation { loader.isLoading }
    }
}
