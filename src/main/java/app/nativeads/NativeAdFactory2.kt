/*
 * Keeps prebuilt ad views in a map keyed by a string id, so Flutter can embed a view that native
 * code has already filled. createView builds and stores a view, tries to fill it with
 * listener.getFirstAd(), and reports loaded or failed through the listener. create is called by
 * Flutter when it embeds the view: it finds that view by the "viewId" string in its arguments and
 * shows the current first ad on it again. createView must run before create for the same id.
 * disposeView only drops the map entry.
 */
package app.nativeads

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdFactory2(private val context: Context, private val listener: NativeAdListener2) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val views = HashMap<String, NativeAdPlatformView6>()

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val map = args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val viewIdStr = map["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        // Flutter's integer viewId is ignored; only the string id from the arguments is used, and
        // any id that createView has not stored throws here.
        val view = views[viewIdStr] ?: throw IllegalArgumentException("View not found for viewId: $viewIdStr")

        val ad = listener.getFirstAd()
        view.showAd(ad)

        return view
    }

    fun createView(viewId: String, height: Double) {
        val view = NativeAdPlatformView6(viewId, context, height)
        views[viewId] = view
        val nativeAd = listener.getFirstAd()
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
