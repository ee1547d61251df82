/*
 * Keeps prebuilt ad views in a map keyed by a string viewId. createView builds one, fills it with
 * the listener's first ad and reports loaded or failed; create hands the stored view to Flutter
 * and refreshes its ad; removeView forgets it.
 */
package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Views are built ahead of time by createView. Flutter's create then finds them by the "viewId"
 * string in its creation arguments.
 */
class NativeAdsFactoryPreviewFilter(
    private val context: Context,
    private val listener: NativeAdProvider3
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val views = HashMap<String, NativeAdPlatformViewAlt2>()

    fun createView(viewId: String, height: Double) {
        val view = NativeAdPlatformViewAlt2(viewId, context, height)
        // A second createView with the same key replaces the earlier view in the map.
        views[viewId] = view
        // Without a first ad the view stays registered, but the listener receives
        // notifyLoadFailed.
        listener.getFirstAd()?.let {
            view.showAd(it)
            listener.notifyAdLoaded(viewId)
        } ?: listener.notifyLoadFailed(viewId)
    }

    fun removeView(viewId: String) {
        // After removal, create for this key throws until createView runs for it again.
        views.remove(viewId)
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val key = params["viewId"] as? String ?: throw IllegalArgumentException("viewId is missing in arguments")
        // This throws unless createView already ran for this key; a null ad leaves the view as it
        // was.
        val view = views[key] ?: throw IllegalArgumentException("View not found for viewId: $key")
        view.showAd(listener.getFirstAd())
        return view
    }
}
