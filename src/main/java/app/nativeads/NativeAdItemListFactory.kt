/*
 * Gives Flutter prebuilt banner views keyed by a string id, each filled from the listener's single
 * current native ad. createView first reports loading, then builds and stores a view, then reports
 * loaded or failed depending on whether getNativeAd returned an ad. create is called when Flutter
 * embeds the view: it looks up the stored view by the "viewId" argument and shows the ad again.
 * onAdLoaded pushes a newly arrived ad into every stored view.
 */
package app.nativeads

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.nativead.NativeAd

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdItemListFactory(private val context: Context, private val listener: NativeAdListener) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val views = HashMap<String, NativeAdBannerView>()

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val map = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val viewIdStr = map["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        val view = views[viewIdStr] ?: throw IllegalArgumentException("View not found for viewId: $viewIdStr")

        val ad = listener.getNativeAd()
        view.showAd(ad)

        // A missing ad is only logged here, with no onLoadFailed call, whereas createView reports
        // a missing ad as a failure.
        if (ad != null) {
            listener.onAdLoaded(viewIdStr)
        } else {
            Log.e("NativeAdsFactory", "No ad available for viewId $viewIdStr")
        }

        return view
    }

    /**
     * A null ad changes nothing; a non-null ad is shown in every stored view, so all views display
     * the same ad, and each viewId is reported as loaded.
     */
    fun onAdLoaded(ad: NativeAd?){
        views.forEach { (viewId, view) ->
            if (ad != null) {
                view.showAd(ad)
                listener.onAdLoaded(viewId)
            }
        }
    }

    fun createView(viewId: String, height: Double) {
        listener.onLoading(viewId)

        val view = NativeAdBannerView(viewId, context, height)
        views[viewId] = view

        val nativeAd = listener.getNativeAd()
        if (nativeAd != null) {
            view.showAd(nativeAd)
            listener.onAdLoaded(viewId)
        } else {
            listener.onLoadFailed(viewId)
        }
    }

    fun disposeView(viewId: String) {
        views.remove(viewId)
    }
}
