/*
 * Wraps a transparent FrameLayout of fixed height as a Flutter platform view and fills it with a
 * Google native ad. showAd inflates the native_ads_item_list_wish layout into a NativeAdView and
 * swaps it in as the container's only child. It then registers the media, headline, body,
 * call-to-action and icon views and fills them from the ad, hiding each optional one the ad does
 * not provide. Last, it hands the ad to the NativeAdView. A null ad leaves the current content
 * untouched. Binding errors are logged rather than thrown.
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

class NativeAdPlatformView7(private val viewId: String, context: Context, height: Double) :
    PlatformView {

    private val container = FrameLayout(context)

    init {
        // The height is used as raw pixels and truncated, so 120.7 becomes 120 px.
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        container.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getView(): View {
        return container
    }

    /**
     * Nothing is released here; the bound NativeAd is neither destroyed nor detached by this view.
     */
    override fun dispose() {}

    private fun bindAd(ad: NativeAd, layoutId: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The layout is inflated with no parent, which drops its root layout params, so they are
        // set explicitly to fill the container.
        val adView = inflater.inflate(layoutId, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clearing the container first means repeated showAd calls leave exactly one ad view
        // inside it.
        container.removeAllViews()
        container.addView(adView)

        try {
            // If the layout's ad_media view is not a MediaView, the cast throws and the catch
            // below skips the rest of the binding.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            adView.bodyView?.let { bodyView ->
                if (ad.body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = ad.body
                }
            }

            adView.callToActionView?.let { callToActionView ->
                if (ad.callToAction == null) {
                    callToActionView.visibility = View.GONE
                } else {
                    callToActionView.visibility = View.VISIBLE
                    (callToActionView as Button).text = ad.callToAction
                }
            }

            adView.iconView?.let { iconView ->
                if (ad.icon == null) {
                    iconView.visibility = View.GONE
                } else {
                    (iconView as ImageView).setImageDrawable(ad.icon?.drawable)
                    iconView.visibility = View.VISIBLE
                }
            }

            // This runs only after every asset view is registered and filled, so the NativeAdView
            // knows which child views belong to the ad.
            adView.setNativeAd(ad)
        } catch (e: Exception) {
            // On failure the inflated but partly bound view stays in the container.
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    fun showAd(ad: NativeAd?) {
        ad ?: return
        bindAd(ad, R.layout.native_ads_item_list_wish)
    }
}
