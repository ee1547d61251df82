/*
 * Connects a Flutter method channel to Google Mobile Ads native ads for list items, keeping at
 * most one ad per view id. attachToEngine must run first, because it assigns both lateinit fields
 * that every other path uses. Dart sends "loadAds" with ad unit ids, then "assignViewIdAndLoad"
 * for each view. The first assignment of a view id starts a background load that requests every
 * unit in parallel, keeps the last loaded ad in nativeAds and passes it to the factory on the main
 * thread. Status callbacks go out on a channel per view, and paid events go out on the main
 * channel.
 */
package app.nativeads

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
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

class ItemListAdsManager(
    private val context: Context,

) : NativeAdEventListener2 {

    /**
     * Maps each view id to the ad it currently owns. An ad that gets replaced is destroyed as it
     * leaves the map, and getNativeAd reads from here.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()

    /**
     * Created on the first assignViewIdAndLoad for a view, so its presence marks that view as
     * already assigned. The notify methods do nothing for ids that have no channel here.
     */
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()

    private lateinit var nativeAdsFactoryItemListStory: NativeAdViewFactory
   /**
    * Ad unit ids from the latest "loadAds" call. It is empty until then; a load with no ids makes
    * no requests and reports onLoadFailed unless an ad is already stored for the view.
    */
   private var nativeIds: List<String> = emptyList()

    /**
     * Assigned in attachToEngine, so handleMethodCall, notifyPaidEvent and detachFromEngine must
     * not run before it.
     */
    private lateinit var mainChannelItemListStory: MethodChannel
    override fun notifyLoadFailed(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun notifyLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)
    }
    override fun notifyAdLoaded(viewId: String) {
         // Posted to the main looper because channel calls must run on the platform thread. The
         // two notify methods above don't post, so loadAdsForView wraps its calls to them in
         // runOnUiThread.
         android.os.Handler(android.os.Looper.getMainLooper()).post {
            channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }


    /**
     * Returns null while a closed ad reloads, after "disposed", or when no load has succeeded for
     * the view.
     */
    override fun getNativeAd(viewId: String): NativeAd? {
        return nativeAds[viewId]
    }

    /**
     * Assigns both lateinit fields. The given listener goes to the factory and is separate from
     * this manager.
     */
    fun attachToEngine(flutterEngine: FlutterEngine, listener: NativeAdEventListener2) {
        // Use the binary messenger from the passed FlutterEngine
        mainChannelItemListStory = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_item_list_story_method"
        )
        mainChannelItemListStory.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        // Create the factory and register it using the PlatformViewRegistry on the engine
        nativeAdsFactoryItemListStory = NativeAdViewFactory(context,  listener)
        // Platform views that Dart creates with the type "native_factory_item_list_story" come
        // from this factory.
        flutterEngine
            .platformViewsController
            .getRegistry()
            .registerViewFactory("native_factory_item_list_story", nativeAdsFactoryItemListStory)
    }
    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_story");
        mainChannelItemListStory.setMethodCallHandler(null)
        // Cancels in-flight loads but leaves the scope usable, since the SupervisorJob itself
        // stays active.
        scope.coroutineContext.cancelChildren()

    }
    /**
     * Every branch answers result exactly once: with success, error or notImplemented.
     */
    private fun handleMethodCall(
        flutterEngine: FlutterEngine,
        call: io.flutter.plugin.common.MethodCall,
        result: io.flutter.plugin.common.MethodChannel.Result
    ) {
        when (call.method) {
            "loadAds" -> {
                // The ids are only stored; nothing loads until a view is assigned. A missing
                // argument resets the list to empty.
                nativeIds = call.argument<List<String>>("nativeIds") ?: emptyList()
                result.success(null)
            }

            "disposed" -> {
                // Clearing the channels means later callbacks for these views reach nobody. The
                // next assignment of a known id counts as a first assignment and loads again.
                channelsByViewId.clear()
                nativeAds.values.forEach { it.destroy() }
                nativeAds.clear()
                result.success(null)
            }

            "assignViewIdAndLoad" -> {
                // A call missing viewId or height is answered with an error and changes nothing.
                val viewId = call.argument<String>("viewId") ?: return result.error("INVALID_ARGUMENT", "viewId is missing", null)
                val height = call.argument<Double>("height") ?: return result.error("INVALID_ARGUMENT", "height is missing", null)

                // Example: the first call for "a" launches a load and creates its channel. A
                // second call for "a" re-adds the view and pushes the stored ad, which may still
                // be null, without a new request.
                if (!channelsByViewId.containsKey(viewId)) {
                    // First time
                    loadAdsForView(viewId)
                    channelsByViewId[viewId] =
                        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeItemListStory_${viewId}")
                    nativeAdsFactoryItemListStory.addView(viewId, height)
                } else {
                    // Already loaded before
                    nativeAdsFactoryItemListStory.addView(viewId, height)
                    // Refresh existing ad (replace adView content)
                    nativeAdsFactoryItemListStory.updateAd(viewId, nativeAds[viewId])
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * amount is in micros. idAds is the ad unit id that produced the ad, not the view id.
     */
    private fun notifyPaidEvent(idAds: String, adValue: AdValue) {
        mainChannelItemListStory.invokeMethod(
            "onPaidEvent",
            mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to idAds
            )
        )
    }

    /**
     * Suspends until the loader delivers an ad (resumes with it) or fails (resumes with null). The
     * listener outlives this call, so a later onAdClosed still acts on this view.
     */
    private suspend fun requestNativeAd(nativeId: String, viewId: String): NativeAd? {
        return suspendCancellableCoroutine { cont ->
            val loader = AdLoader.Builder(context, nativeId)
                .forNativeAd { ad -> cont.resume(ad) }
                .withAdListener(object : AdListener() {
                    override fun onAdClosed() {
                        super.onAdClosed()
                        // The ad is removed before reloading, so getNativeAd returns null until
                        // the new load stores an ad.
                        nativeAds.remove(viewId)?.destroy()
                        loadAdsForView(viewId)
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

            loader.loadAd(AdRequest.Builder().build())

            // Only reads the loader's state; the request itself is not cancelled
            cont.invokeOnCancellation { loader.isLoading }
        }
    }

    /**
     * Because of SupervisorJob, one failing load coroutine doesn't cancel the others or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())


    /**
     * Returns at once; all work runs on the scope.
     */
    private fun loadAdsForView(viewId: String) {
        scope.launch {
            // All requests run at once, and onLoading is sent once per ad unit id. The ids are
            // read once, so a later "loadAds" can't change which id an ad reports.
            val ids = nativeIds
            val deferredAds = ids.map { nativeId ->
                AppLovinSdkUtils.runOnUiThread {
                    notifyLoading(viewId)
                }
                 // Each request is a child of the launched coroutine, so cancelChildren on detach
                 // cancels it as well.
                 async { requestNativeAd(nativeId, viewId)
                 }
            }

            // Results keep ids order, and null marks a failed unit.
            val adsList = deferredAds.awaitAll()

            // store only last loaded ad
            adsList.forEachIndexed { i, nativeAd ->
                nativeAd?.let { ad ->
                    nativeAds.put(viewId, ad)?.destroy()
                    // Each loaded ad replaces and destroys the previous one, so the last non-null
                    // result stays stored, and it reports paid events with ids[i].
                    ad.setOnPaidEventListener { adValue ->
                        notifyPaidEvent(ids[i], adValue)
                    }
                }
            }

            // Only this view's own ad counts; another view's ad is not shown here.
            if (nativeAds.containsKey(viewId)) {
             
                // Example: ids [u1, u2, u3] giving [ad1, null, ad3] store ad3 and destroy ad1, so
                // ad3 is pushed here. All-null results take the else branch.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryItemListStory.updateAd(viewId, nativeAds[viewId])
                }
            }else { AppLovinSdkUtils.runOnUiThread {
                    // Reached when every request failed or the ids were empty, and no earlier ad
                    // remains for the view.
                    notifyLoadFailed(viewId)
                }}
                 
        }
    }
}
