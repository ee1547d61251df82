/*
 * Builds Flutter platform views that show a native ad taken from NativeAdProvider2. createView
 * must run before Flutter asks for the view: it stores the view under its string id, binds the
 * provider's ad at once and reports loading, or asks the provider to dispose the view when no ad
 * exists. create later finds that stored view by the "viewId" creation argument and binds the
 * provider's current ad again.
 */
package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdSimpleViewFactory(
    private val context: Context,
    private val listener: NativeAdProvider2
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Views stay here from createView until disposeView, and create throws for any id that is not
     * present.
     */
    private val views = hashMapOf<String, NativeAdOpacityPlatformView>()


    fun createView(viewId: String, height: Double) {
        val view = NativeAdOpacityPlatformView(viewId, context, height)
        views[viewId] = view
        val ad = listener.getAd()
        if (ad != null) {
            view.bindAd(ad)
            listener.onLoading(viewId)
        } else {
            listener.disposeView(viewId)
        }
    }

    fun disposeView(viewId: String) {
        views.remove(viewId)
    }

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val creationArgs = args as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid arguments")

        val viewId = creationArgs["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        val existingView = views[viewId]
            ?: throw IllegalArgumentException("View not found for viewId: $viewId")

        existingView.bindAd(listener.getAd())
        return existingView
    }
}
