/*
 * A Flutter platform view that holds a transparent FrameLayout of the given height and shows one
 * native ad using the native_ads_full_screen_intro layout. showAd ignores null. Otherwise bindAd
 * replaces the container's contents, wires the asset views, hides the optional ones that are
 * missing and calls setNativeAd. Exceptions during binding are caught with no report.
 */
package app.nativeads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.lorverix.couple_counter.R
import io.flutter.plugin.platform.PlatformView

class NativeAdIntroView(

    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {

    private val container = FrameLayout(context)

    init {
        // The height is cast to an int and used in pixels, so 120.9 becomes 120.
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    override fun getView(): View {
        return container
    }

    override fun dispose() {

    }

    private fun bindAd(ad: NativeAd, layout: Int) {
        val inflater = LayoutInflater.from(container.context)
        // Inflated without a parent, so it needs the explicit layout params below.
        val adView = inflater.inflate(layout, null) as NativeAdView

        // Set layout params to match parent
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clearing first keeps a single ad view after repeated showAd calls.
        container.removeAllViews()
        container.addView(adView)

        // A missing id or a view of another type makes a cast throw. The caught exception leaves
        // the added view partly bound.
        try {
            // Bind ad views to actual UI views
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = ad.headline

            // Media view
            adView.mediaView?.mediaContent = ad.mediaContent

            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            // Body (optional)
            adView.bodyView?.let {
                // A null body is hidden with GONE, so it takes no space.
                if (ad.body == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    (it as TextView).text = ad.body
                }
            }

            // Call to action (optional)
            adView.callToActionView?.let {
                if (ad.callToAction == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    (it as Button).text = ad.callToAction
                }
            }

            // Icon (optional)
            adView.iconView?.let {
                // The drawable is set before the view is made visible.
                if (ad.icon == null) {
                    it.visibility = View.GONE
                } else {
                    (it as android.widget.ImageView).setImageDrawable(ad.icon?.drawable)
                    it.visibility = View.VISIBLE
                }
            }

            // Hook up click handling
            adView.setNativeAd(ad)

        } catch (e: Exception) {
        }
    }
  fun showAd(ad: NativeAd?) {
        // A null ad leaves whatever is already shown in place.
        if (ad ==null) return
        bindAd(ad, R.layout.native_ads_full_screen_intro)
    }
}
