/*
 * Builds Android views for native ad list items and stores them under string ids from Dart, so
 * that Flutter's create call can return a view prepared before. createView reports loading, stores
 * the view and fills it with the listener's ad for that id, then reports loaded or failed. create
 * needs args with a "viewId" string naming a stored view. attachAd delivers an ad that arrives
 * after the view exists.
 */
package app.nativeads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdFactory3(
    private val context: Context,
    private val listener: NativeAdRequestListener
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Keyed by the Dart string id; a second createView for an id replaces the stored view, and
     * entries are not removed here.
     */
    private val views = HashMap<String, NativeAdItemListPlatformView>()

    /**
     * Ignores Flutter's integer viewId and looks up the "viewId" string from args, throwing on a
     * non-map, a missing id or an id never stored.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val argMap = args as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid arguments")

        val key = argMap["viewId"] as? String
            ?: throw IllegalArgumentException("viewId is missing in arguments")

        val platformView = views[key]
            ?: throw IllegalArgumentException("View not found for viewId: $key")

        val ad = listener.getNativeAd(key)
        // The view is given the ad even if it is null; the loaded report below only follows a
        // non-null ad.
        platformView.showAd(ad)

        ad?.let {
            listener.onAdLoaded(key)
        } ?: Log.e("NativeAdsFactory", "No ad available for viewId $key")

        return platformView
    }


    fun createView(viewId: String, height: Double) {
        listener.onLoading(viewId)

        val platformView = NativeAdItemListPlatformView(viewId, context, height)
        views[viewId] = platformView
        // A null ad reports a failed load while the empty view stays stored for a later attachAd.
        val ad = listener.getNativeAd(viewId)
        ad?.let {
            platformView.showAd(it)
            listener.onAdLoaded(viewId)
        }?: listener.onLoadFailed(viewId)
    }

    fun attachAd(viewId: String, ad: NativeAd?) {
        // Nothing happens for a null ad; for a non-null ad onAdLoaded fires even if viewId has no
        // stored view.
        ad?.let {
            views[viewId]?.showAd(it)
            listener.onAdLoaded(viewId)
        }
    }

}
