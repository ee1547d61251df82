/*
 * Shows a Google Mobile Ads native ad inside a Flutter platform view. A transparent FrameLayout is
 * created once and returned as the view. showAd inflates the native_ads layout into that
 * FrameLayout and fills the headline, media, body, call-to-action and icon views from the ad. It
 * then attaches the ad to the NativeAdView. Each call replaces whatever ad view the container
 * held, and a null ad leaves it unchanged.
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

class NativeAdPlatformView2(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {


    /**
     * The height is truncated to whole pixels, so 250.7 becomes 250. It is passed as a raw pixel
     * size, with no density scaling.
     */
    private val container = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The same container is returned on every call, so ads bound later appear in the view Flutter
     * has already embedded.
     */
    override fun getView(): View = container

    override fun dispose() {
    }

    private fun bindAdToView(ad: NativeAd, adLayout: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The layout is inflated with a null root, so its root gets no layout params. The cast
        // requires native_ads to have a NativeAdView as its root, and it runs outside the try
        // block, so a mismatch throws to the caller.
        val adView = inflater.inflate(adLayout, null) as NativeAdView

        // These explicit params stand in for the ones the null-root inflation left out, so the ad
        // view fills the container.
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // The container is cleared first so it holds one ad view at a time, and a repeated showAd
        // swaps out the old one.
        container.removeAllViews()
        container.addView(adView)

        try {
            // Set the asset views.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            // The headline is filled unconditionally, which requires ad_headline to be a TextView.
            adView.headlineView = adView.findViewById(R.id.ad_headline)

            adView.bodyView = adView.findViewById(R.id.ad_body)

            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline
            adView.mediaView?.setMediaContent(ad.mediaContent)

            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            if (adView.bodyView != null) {
                // GONE takes the view out of the layout, so the remaining assets close up around
                // the gap.
                if (ad.body == null) {
                    adView.bodyView?.visibility = View.GONE
                } else {
                    // Setting VISIBLE explicitly keeps the result independent of the visibility
                    // declared in the layout XML.
                    adView.bodyView?.visibility = View.VISIBLE
                    (adView.bodyView as TextView).text = ad.body
                }
            }

            // The text cast below requires ad_call_to_action to be a Button.
            if (adView.callToActionView != null) {
                if (ad.callToAction == null) {
                    adView.callToActionView?.visibility = View.GONE
                } else {
                    adView.callToActionView?.visibility = View.VISIBLE
                    (adView.callToActionView as Button).text = ad.callToAction
                }
            }

            if (adView.iconView != null) {
                if (ad.icon == null) {
                    adView.iconView?.visibility = View.GONE
                } else {
                    (adView.iconView as ImageView).setImageDrawable(
                        ad.icon?.drawable
                    )
                    // The drawable is set before the icon is shown, so it never appears empty.
                    adView.iconView?.visibility = View.VISIBLE
                }
            }
            // Assign native ad object to the native view.
            adView.setNativeAd(ad)

        } catch (e: Exception) {
        }
    }

    /**
     * A null ad returns early and keeps any previously bound ad on screen.
     */
    fun showAd(ad: NativeAd?) {
        if (ad == null) return
        bindAdToView(ad, R.layout.native_ads)
    }
}
