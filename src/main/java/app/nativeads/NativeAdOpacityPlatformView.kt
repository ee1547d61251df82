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
 * Same hosting as the item view. This one also feeds the ad's media content into its MediaView.
 */
internal class NativeAdOpacityPlatformView(
    private val viewId: String,
    context: Context,
    height: Double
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
        // Old views are removed first so a rebind replaces the ad. If binding throws later, the
        // unbound ad view stays in place.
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

            // Load the MediaContent on the MediaView
            adView.mediaView?.mediaContent = nativeAd.mediaContent

            // Handle the App Icon
            adView.iconView = adView.findViewById<android.widget.ImageView>(R.id.ad_app_icon)

            // Body text
            adView.bodyView?.apply {
                // A missing body hides the view. A later ad with a body shows it again.
                if (nativeAd.body == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    (this as android.widget.TextView).text = nativeAd.body
                }
            }

            // Display CTA button
            adView.callToActionView?.apply {
                // Hidden when the ad has no call to action.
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
        // A null ad returns early, so the previously rendered ad stays visible.
        if (ad == null) {
            return
        }
        // This view always renders with the opacity button layout.
        renderAd(ad, R.layout.native_language_opacty_buttom)
    }
}
