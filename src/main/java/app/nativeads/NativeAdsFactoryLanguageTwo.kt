/*
 * Builds Flutter platform views for native ads supplied by NativeAdHost, always using the host's
 * first available ad rather than one chosen for each view. createView stores the view and reports
 * loaded or failed through the host. create, which Flutter calls with a "viewId" argument, returns
 * that stored view after showing the host's first ad again. It throws if createView never ran for
 * the id or disposeView has removed it.
 */
package app.nativeads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdsFactoryLanguageTwo(
    private val context: Context,
    private val listener: NativeAdHost
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val views = hashMapOf<String, NativeAdPlatformViewLanguageTwo>()


    fun createView(viewId: String, height: Double) {
        val view = NativeAdPlatformViewLanguageTwo(viewId, context, height)
        views[viewId] = view
        listener.getFirstAd()?.let {
            view.showAd(it)
            listener.notifyAdLoaded(viewId)
        } ?: listener.notifyLoadFailed(viewId)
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
        existingView.showAd(listener.getFirstAd())
        return existingView
    }
}
