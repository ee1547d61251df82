package app.nativeads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.lorverix.couple_counter.R
import io.flutter.plugin.platform.PlatformView

/**
 * Hosts one native ad for Flutter inside a transparent FrameLayout of fixed height. Nothing shows
 * until bindAd receives an ad.
 */
internal class NativeAdItemPlatformView(
    private val viewId: String,
    context: Context,
    private val height: Double
) : PlatformView {

    private val frameLayout = FrameLayout(context).apply {
        // The height is truncated to whole pixels. For example, 120.7 becomes 120.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Core rendering function that handles the binding logic.
     *
     * @param nativeAd The NativeAd object from AdMob.
     * @param layoutId The layout resource to inflate for the ad.
     */
    private fun renderAd(nativeAd: NativeAd, layoutId: Int) {

        // Inflate the chosen layout and cast it to NativeAdView
        val adView = LayoutInflater.from(frameLayout.context)
            .inflate(layoutId, null) as NativeAdView

        // Ensure the view fills its parent frame layout
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clear previous ad and add the new AdView to the host FrameLayout
        frameLayout.removeAllViews()
        // Old views are removed first so a rebind replaces the ad instead of stacking it. The view
        // is added before binding, so if binding throws, an unbound ad view remains.
        frameLayout.addView(adView)

        try {
            // Set the required MediaView for video content
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView

            // Find and set common ad elements
            adView.headlineView = adView.findViewById<android.widget.TextView>(R.id.ad_headline)
            adView.bodyView = adView.findViewById<android.widget.TextView>(R.id.ad_body)
            adView.callToActionView = adView.findViewById<android.widget.Button>(R.id.ad_call_to_action)

            // Populate basic text fields
            (adView.headlineView as android.widget.TextView).text = nativeAd.headline

            // Handle the App Icon
            adView.iconView = adView.findViewById<android.widget.ImageView>(R.id.ad_app_icon)

            // Body text
            adView.bodyView?.apply {
                // A missing body hides the view so it leaves no empty gap. A later ad with a body
                // makes it visible again.
                if (nativeAd.body == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    (this as android.widget.TextView).text = nativeAd.body
                }
            }

            // Display CTA button
            adView.callToActionView?.apply {
                // Hidden when the ad has no call to action, and shown again otherwise.
                if (nativeAd.callToAction == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    (this as android.widget.Button).text = nativeAd.callToAction
                }
            }

            // Display App Icon
            adView.iconView?.apply {
                // An icon is optional, so the image view collapses when none is supplied.
                if (nativeAd.icon == null) {
                    visibility = View.GONE
                } else {
                    (this as android.widget.ImageView).setImageDrawable(nativeAd.icon?.drawable)
                    visibility = View.VISIBLE
                }
            }

            // Set the NativeAd object to the view
            adView.setNativeAd(nativeAd)

        } catch (e: Exception) {
            // Log the error
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    /**
     * Exposes the underlying Android view to Flutter.
     */
    override fun getView(): View = frameLayout

    /**
     * Handles cleanup when the PlatformView is disposed.
     */
    override fun dispose() {
        // No cleanup needed.
    }

    /**
     * Binds an ad to this view; a null ad is ignored.
     */
    fun bindAd(ad: NativeAd?) {
        // A null ad returns early, so the previously rendered ad stays on screen.
        if (ad == null) {
            return
        }
        // This view always renders with the wish-list item layout.
        renderAd(ad, R.layout.native_ads_item_list_wish)
    }
}
