/*
 * Builds Flutter platform views that show native ads, looked up per view id through
 * NativeAdCallback. createView reports loading, then builds and stores the view and binds the
 * callback's loaded ad for that id, reporting loaded or failed. bindAd lets an ad that arrives
 * later be attached to a stored view. When Flutter calls create, the stored view is bound again to
 * the current ad, so createView must already have run for that id.
 */
package app.nativeads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdViewFactory5(
    private val context: Context,
    private val listener: NativeAdCallback,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val views = hashMapOf<String, NativeAdItemPlatformView>()

    /**
     * A null ad is ignored. An unknown id skips the binding, but onAdLoaded still fires whenever
     * the ad is non-null.
     */
    fun bindAd(viewId: String, ad: NativeAd?) {
        if (ad != null) {
            views[viewId]?.bindAd(ad)
            listener.onAdLoaded(viewId)
        }
    }

    fun createView(viewId: String, height: Double) {
        listener.onLoading(viewId)
        val view = NativeAdItemPlatformView(viewId, context, height)
        views[viewId] = view
        listener.getLoadedAd(viewId)?.let {
            view.bindAd(it)
            listener.onAdLoaded(viewId)
        } ?: listener.onLoadFailed(viewId)
    }


    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val creationArgs =
            args as? Map<*, *> ?: throw IllegalArgumentException("Invalid arguments")
        val viewId = creationArgs["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        val existingView = views[viewId]
            ?: throw IllegalArgumentException("View not found for viewId: $viewId")

        val ad = listener.getLoadedAd(viewId)
        existingView.bindAd(ad)
        if (ad != null) {
            listener.onAdLoaded(viewId)
        } else {
            Log.e("NativeAdsFactory", "No ad available for viewId $viewId")
        }
        return existingView
    }
}
