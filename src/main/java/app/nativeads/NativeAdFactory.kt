/*
 * Keeps native ad platform views in a map keyed by a string view id and gives them to Flutter when
 * it asks to create one. createView must run for an id before Flutter's create call carries that
 * id in its arguments, or create throws; removeView drops the entry, so a later create for that id
 * fails.
 */
package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdFactory(
    private val context: Context,
    private val listener: NativeAdsManagerListener
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val views = HashMap<String, NativeAdPlatformView>()

    fun createView(viewId: String, height: Double) {
        val view = NativeAdPlatformView(viewId, context, height)
        views[viewId] = view
        // When getAd returns null, onLoadFailed is reported instead; the view stays in the map
        // either way.
        listener.getAd()?.let {
            view.showAd(it)
            listener.onLoading(viewId)
        } ?: listener.onLoadFailed(viewId)
    }

    fun removeView(viewId: String) {
        views.remove(viewId)
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val key = params["viewId"] as? String ?: throw IllegalArgumentException("viewId is missing in arguments")
        val view = views[key] ?: throw IllegalArgumentException("View not found for viewId: $key")
        view.showAd(listener.getAd())
        return view
    }
}
