/*
 * Shows one Google native ad inside a Flutter platform view. The constructor sizes a transparent
 * FrameLayout to full width and the given height. showAd then inflates the native_ads layout and
 * swaps it into that container. It fills the headline, media, body, call-to-action and icon views
 * from the ad, then registers the ad with the NativeAdView. The container stays empty until showAd
 * receives a non-null ad.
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

class NativeAdPlatformViewAlt2(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context)

    init {
        // The height is truncated to whole pixels, so 250.7 gives a container 250 pixels tall.
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        container.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun bindAd(ad: NativeAd, layoutRes: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The view is inflated with no parent, so layout params from the XML root are dropped; the
        // FrameLayout params set next make the ad fill the container.
        val adView = inflater.inflate(layoutRes, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing first keeps only one ad view in the container when showAd is called again.
        container.removeAllViews()
        container.addView(adView)

        try {
            adView.mediaView = adView.findViewById(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = ad.headline

            adView.mediaView?.let { mediaView ->
                mediaView.setMediaContent(ad.mediaContent)
            }
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            // Each optional asset view is set to GONE when the ad has no such value, so it takes
            // no space in the layout.
            adView.bodyView?.let { bodyView ->
                if (ad.body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = ad.body
                }
            }
            adView.callToActionView?.let { cta ->
                if (ad.callToAction == null) {
                    cta.visibility = View.GONE
                } else {
                    cta.visibility = View.VISIBLE
                    (cta as Button).text = ad.callToAction
                }
            }
            adView.iconView?.let { icon ->
                if (ad.icon == null) {
                    icon.visibility = View.GONE
                } else {
                    (icon as ImageView).setImageDrawable(ad.icon?.drawable)
                    icon.visibility = View.VISIBLE
                }
            }
            // setNativeAd comes after all asset views are assigned, so the SDK sees the finished
            // set of views.
            adView.setNativeAd(ad)
        } catch (e: Exception) {
        }
    }

    fun showAd(ad: NativeAd?) {
        // A null ad leaves whatever the container already shows.
        if (ad == null) {
            return
        }
        bindAd(ad, R.layout.native_ads)
    }

    override fun getView(): View = container

    override fun dispose() {}
}
