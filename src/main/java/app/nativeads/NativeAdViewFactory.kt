/*
 * Keeps platform views keyed by a string id and fills them with the listener's native ad,
 * reporting each outcome back through the listener. addView must run for an id before Flutter
 * creates that view, because create looks the view up by the "viewId" string in its creation
 * arguments and throws if it is absent. updateAd refills a view that already exists.
 */
package app.nativeads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdViewFactory(
    private val context: Context,
    private val listener: NativeAdEventListener2
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * A second addView for the same id replaces the earlier view object in this map.
     */
    private val views = HashMap<String, NativeAdPlatformViewTwo>()

    /**
     * A null ad sends no notice, but an unknown id still triggers notifyAdLoaded even though no
     * view shows the ad.
     */
    fun updateAd(viewId: String, nativeAd: NativeAd?) {
        if (nativeAd != null) {
            views[viewId]?.showAd(nativeAd)
            listener.notifyAdLoaded(viewId)
        }
    }

    fun addView(viewId: String, height: Double) {
        listener.notifyLoading(viewId)
        val view = NativeAdPlatformViewTwo(viewId, context, height)
        views[viewId] = view
        val nativeAd = listener.getNativeAd(viewId)
        if (nativeAd != null) {
            view.showAd(nativeAd)
            listener.notifyAdLoaded(viewId)
        } else {
            listener.notifyLoadFailed(viewId)
        }
    }

    /**
     * Flutter's integer viewId is not used; the string from args is the lookup key.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val uniqueViewId = params["viewId"] as? String ?: throw IllegalArgumentException("viewId is missing in arguments")
        val view = views[uniqueViewId] ?: throw IllegalArgumentException("View not found for viewId: $uniqueViewId")

        val adToShow = listener.getNativeAd(uniqueViewId)
        // showAd is called even when adToShow is null; only the notice depends on the ad being
        // present.
        view.showAd(adToShow)

        if (adToShow != null) {
            listener.notifyAdLoaded(uniqueViewId)
        } else {
            Log.e("NativeAdsFactory", "No ad available for viewId $uniqueViewId")
        }
        return view
    }
}
