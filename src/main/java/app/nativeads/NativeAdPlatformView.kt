/*
 * Hosts one native ad inside a Flutter platform view: a fixed-height transparent container that
 * showAd fills with a freshly inflated NativeAdView bound to the ad's assets. Each successful
 * showAd replaces the container's previous content, and a null ad leaves it untouched. Binding
 * errors inside the try block are logged rather than thrown, so a failure there leaves a partly
 * bound view in the container.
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

class NativeAdPlatformView(private val viewId: String, context: Context, height: Double) :
    PlatformView {

    /**
     * The height is used as raw pixels and truncated, so 250.7 gives a 250-pixel-high container;
     * the width follows the parent.
     */
    private val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }


    private fun bindAdView(ad: NativeAd, layoutRes: Int) {
        val inflater = LayoutInflater.from(container.context)
        // This cast sits outside the try block, so a layout whose root is not a NativeAdView
        // throws to the caller. The view is inflated without a parent, so its layout params are
        // set by hand just below.
        val adView = inflater.inflate(layoutRes, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing first keeps at most one ad view in the container when showAd runs again.
        container.removeAllViews()
        container.addView(adView)

        try {
            // A missing or differently typed view makes a cast here throw, which the catch below
            // logs.
            adView.mediaView = adView.findViewById(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            (adView.bodyView)?.let {
                // Optional assets the ad lacks are hidden instead of left blank.
                if (ad.body == null) it.visibility = View.GONE
                else {
                    it.visibility = View.VISIBLE;
                    (it as TextView).text = ad.body
                }
            }
            (adView.callToActionView)?.let {
                if (ad.callToAction == null) it.visibility = View.GONE
                else {
                    it.visibility = View.VISIBLE;
                    (it as Button).text = ad.callToAction
                }
            }
            (adView.iconView)?.let {
                if (ad.icon == null) it.visibility = View.GONE
                else {
                    (it as ImageView).setImageDrawable(ad.icon?.drawable);
                    it.visibility = View.VISIBLE
                }
            }
            // Attached after the asset views are registered, so the SDK knows which views to track
            // for impressions and clicks.
            adView.nativeAd = ad
        } catch (e: Exception) {
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    fun showAd(ad: NativeAd?) {
        if (ad == null) return
        bindAdView(ad, R.layout.native_ads_item_list_wish)
    }

    override fun getView(): View = container

    override fun dispose() {}
}
