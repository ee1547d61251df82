/*
 * Hosts a native ad inside a transparent frame of fixed height that Flutter embeds as a platform
 * view. showAd inflates the ad layout and replaces the frame's content with it. It then wires the
 * layout's media, headline, body, button and icon views into the NativeAdView and fills them from
 * the ad. Optional parts the ad lacks are hidden, and the ad is registered last.
 */
package app.nativeads

import android.content.Context
import android.graphics.Color
import android.util.Log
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

class NativeAdPlatformView6(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {
    /**
     * The height is taken as pixels and truncated, so 250.7 gives a 250-pixel-high frame, while
     * the width fills the parent.
     */
    private val container = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    private fun bindAd(nativeAd: NativeAd, layout: Int) {
        val inflater = LayoutInflater.from(container.context)
        // Inflated with no parent, so the layout's own root params are dropped and full-size
        // params are set on the next line.
        val adView = inflater.inflate(layout, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing first keeps only one ad view in the frame when showAd runs again.
        container.removeAllViews()
        container.addView(adView)

        // A failed cast or a missing view is logged and stops binding; the inflated view stays in
        // the frame, but setNativeAd is then skipped.
        try {
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = nativeAd.headline
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            adView.bodyView?.let { bodyView ->
                if (nativeAd.body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = nativeAd.body
                }
            }

            adView.callToActionView?.let { buttonView ->
                if (nativeAd.callToAction == null) {
                    buttonView.visibility = View.GONE
                } else {
                    buttonView.visibility = View.VISIBLE
                    (buttonView as Button).text = nativeAd.callToAction
                }
            }

            adView.iconView?.let { iconView ->
                if (nativeAd.icon == null) {
                    iconView.visibility = View.GONE
                } else {
                    (iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
                    iconView.visibility = View.VISIBLE
                }
            }

            // Called after every asset view is assigned and filled, so the ad is registered
            // against the finished layout.
            adView.setNativeAd(nativeAd)

        } catch (e: Exception) {
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    fun showAd(nativeAd: NativeAd?) {
        // A null ad leaves whatever the frame already shows.
        if (nativeAd == null) return
        bindAd(nativeAd, R.layout.native_ads_item_list_wish)
    }

    override fun getView(): View = container

    override fun dispose() {
    }
}
