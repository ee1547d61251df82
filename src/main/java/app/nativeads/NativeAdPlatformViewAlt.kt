/*
 * Embeds a native ad in a Flutter platform view through a fixed transparent FrameLayout that the
 * view returns. showAd inflates native_ads into that FrameLayout, registers the asset views on the
 * NativeAdView, fills them from the ad and attaches the ad. Each bind replaces the prior child,
 * and a null ad is ignored.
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

class NativeAdPlatformViewAlt(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {


    /**
     * toInt truncates the height, so 300.9 gives 300 raw pixels for the container.
     */
    private val container = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Flutter keeps this one container, and later binds only change its children.
     */
    override fun getView(): View = container

    override fun dispose() {
    }

    private fun bindAdToView(ad: NativeAd, adLayout: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The cast needs a NativeAdView root in native_ads. It sits before the try block, so a
        // wrong root propagates as an exception.
        val adView = inflater.inflate(adLayout, null) as NativeAdView

        // With a null inflate root the ad view has no params of its own, so it is made to fill the
        // container here.
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Old ad views are removed before adding, so repeated showAd calls never stack ads.
        container.removeAllViews()
        container.addView(adView)

        try {
            // Thiết lập các view
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)

            adView.bodyView = adView.findViewById(R.id.ad_body)

            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline

            adView.mediaView?.setMediaContent(ad.mediaContent)

            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            // Các phần tử tùy chọn, chỉ hiển thị khi có dữ liệu
            if (adView.bodyView != null) {
                // A missing body collapses its view with GONE rather than leaving blank space.
                if (ad.body == null) {
                    adView.bodyView?.visibility = View.GONE
                } else {
                    adView.bodyView?.visibility = View.VISIBLE
                    (adView.bodyView as TextView).text = ad.body
                }
            }

            // The call-to-action view must be a Button for the cast below.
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
                    // The icon is made visible only after its drawable is in place.
                    adView.iconView?.visibility = View.VISIBLE
                }
            }

            // Gán quảng cáo vào NativeAdView
            adView.setNativeAd(ad)

        } catch (e: Exception) {
        }
    }

    /**
     * A null ad is skipped, leaving the current content unchanged.
     */
    fun showAd(ad: NativeAd?) {
        if (ad == null) return
        bindAdToView(ad, R.layout.native_ads)
    }
}
