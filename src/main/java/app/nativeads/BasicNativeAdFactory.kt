/*
 * Keeps Android views for native ads under string ids from Dart, so Flutter's create can return a
 * view that createView built earlier. The provider supplies an ad without a view id, so every view
 * asks for the same source, and disposeView drops a stored view.
 */
package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class BasicNativeAdFactory(
    private val context: Context,
    private val listener: NativeAdProvider
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * One entry per Dart string id; createView overwrites, and disposeView removes.
     */
    private val views = HashMap<String, NativeAdPlatformView3>()

    /**
     * Throws when args is not a map, has no string "viewId", or that id was never passed to
     * createView or was disposed. The ad is re-read and shown with no loaded or failed report.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val argMap = args as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid arguments")
        val viewIdString = argMap["viewId"] as? String ?: throw IllegalArgumentException("viewId is missing in arguments")

        val platformView = views[viewIdString]
            ?: throw IllegalArgumentException("View not found for viewId: $viewIdString")

        platformView.showAd(listener.getNativeAd())
        return platformView
    }

    fun createView(viewId: String, height: Double) {
        val platformView = NativeAdPlatformView3(viewId,context, height)
        views[viewId] = platformView
        // A non-null ad is shown and reported as loaded; a null ad reports a failed load, but the
        // empty view stays stored.
        listener.getNativeAd()?.let {
            platformView.showAd(it)
            listener.onAdLoaded(viewId)

        }?: run {
            listener.onLoadFailed(viewId)
        }
    }

    fun disposeView(viewId: String) {
        views.remove(viewId)
    }
}
