/*
 * Shows one native ad in a Flutter platform view, using the general native_ads layout. The
 * container is a transparent FrameLayout whose fixed height comes from Flutter. showAd replaces
 * its content with a freshly inflated NativeAdView. It binds headline, media, body, call-to-action
 * and icon, then attaches the ad. Unlike the wish-list view, this one passes the ad's media
 * content to the MediaView. Any exception during binding is discarded.
 */
package app.nativeads

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.lorverix.couple_counter.R
import io.flutter.plugin.platform.PlatformView

class NativeAdPlatformView3(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context).apply {
        // The Double height is truncated to an int pixel count, so 96.9 becomes 96.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getView(): View {
        return container
    }

    fun showAd(ad: NativeAd?) {
        // Null means nothing to show, so the previous content stays.
        ad ?: return
        inflateAndBind(ad, R.layout.native_ads)
    }

    private fun inflateAndBind(ad: NativeAd, layoutId: Int) {
        val inflater = LayoutInflater.from(container.context)

        // Create inner NativeAdView with the matching layout
        val adView = inflater.inflate(layoutId, null) as NativeAdView

        adView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Add it directly to the container
        container.removeAllViews()
        container.addView(adView)

        try {
            // If ad_media is missing or is not a MediaView, this cast throws and the rest of the
            // binding is skipped.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = ad.headline

            // The MediaView was just assigned from a non-null cast, so the block always runs and
            // gives it the ad's image or video content.
            adView.mediaView?.let { mediaView ->
                mediaView.mediaContent = ad.mediaContent
            }
            adView.iconView = adView.findViewById(R.id.ad_app_icon)


            // Optional assets follow one rule: hidden when the ad has no value, shown and filled
            // when it does.
            val bodyView = adView.bodyView
            if (bodyView != null) {
                val body = ad.body
                if (body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = body
                }
            }

            val callToActionView = adView.callToActionView
            if (callToActionView != null) {
                val cta = ad.callToAction
                if (cta == null) {
                    callToActionView.visibility = View.GONE
                } else {
                    callToActionView.visibility = View.VISIBLE
                    (callToActionView as Button).text = cta
                }
            }

            val iconView = adView.iconView
            if (iconView != null) {
                val icon = ad.icon
                if (icon == null) {
                    iconView.visibility = View.GONE
                } else {
                    (iconView as ImageView).setImageDrawable(icon.drawable)
                    iconView.visibility = View.VISIBLE
                }
            }

            // Registering the ad comes after all asset views are set.
            adView.setNativeAd(ad)

        } catch (e: Exception) {
        }
    }

    override fun dispose() {
    }
}
