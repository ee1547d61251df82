package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Holds one view per viewId. addView must run for an id before Flutter calls create with it, or
 * create throws.
 */
class NativeAdViewFactory3(
    private val context: Context,
    private val listener: NativeAdSource
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    // Map to hold the views
    private val views = HashMap<String, NativeAdPlatformView7>()

    // Method to add a view when Flutter requests it
    fun addView(viewId: String, height: Double) {
        val nativeAdPlatformView = NativeAdPlatformView7(viewId, context, height)
        // Stored before the ad check, so create can still find the view after notifyLoadFailed was
        // sent. A repeated id replaces the earlier view.
        views[viewId] = nativeAdPlatformView

        // Set the ad into the view
        listener.getAd()?.let {
            nativeAdPlatformView.showAd(it)
            listener.notifyAdLoaded(viewId)
        } ?: run {
            listener.notifyLoadFailed(viewId)
        }
    }

    // Method to remove a view when Flutter disposes it
    fun removeView(viewId: String) {
        views.remove(viewId)
    }

    // This method is called when Flutter needs to create a native ad view for a specific viewId
    override fun create(context: Context, id: Int, params: Any?): PlatformView {
        // StandardMessageCodec decodes a Dart map as a Map. Null or any other type throws here.
        val creationParams = params as? Map<String, Any>
            ?: throw IllegalArgumentException("Invalid arguments")

        // Extract viewId from the creation parameters
        val viewId = creationParams["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        // Retrieve the corresponding view based on viewId
        val nativeAdPlatformView = views[viewId]
            ?: throw IllegalArgumentException("View not found for viewId: $viewId")

        // Show ad using the listener
        nativeAdPlatformView.showAd(listener.getAd())

        // The same instance stored by addView. It stays in the map until removeView.
        return nativeAdPlatformView
    }
}
