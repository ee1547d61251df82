/*
 * Shows one Google Mobile Ads native ad inside a Flutter platform view. The class builds a
 * transparent FrameLayout once, with its height taken from the constructor, and getView always
 * returns that same container. Each showAd call with a non-null ad inflates a fresh NativeAdView,
 * puts it in the container in place of the previous one, and binds the headline, body,
 * call-to-action and icon. dispose releases nothing, so the ad's lifetime stays with whoever
 * loaded it.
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

class NativeAdPlatformView4(
    private val viewId: String,
    context: Context,
    private val height: Double
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context)

    init {
        // Layout params take pixels, and toInt truncates: a height of 250.7 becomes 250.
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        container.setBackgroundColor(Color.TRANSPARENT)
    }


    fun showAd(nativeAd: NativeAd?) {
        // A null ad leaves whatever the container already shows untouched.
        if (nativeAd == null) return

        bindAdView( nativeAd, R.layout.native_ads_item_list_wish )
    }

    private fun bindAdView(adObject: NativeAd, nativeLayout: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The layout is inflated with no parent, so its root layout params are dropped; that is
        // why they are set explicitly below. The cast runs outside the try block, so a layout
        // whose root is not a NativeAdView throws to the caller.
        val adView = inflater.inflate(nativeLayout, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing the container first means repeated showAd calls leave exactly one ad view in
        // it.
        container.removeAllViews()
        // The view is added before binding, so it stays in the container even if binding throws
        // below.
        container.addView(adView)

        try {
            // If ad_media is missing, the null cannot be cast to MediaView; the exception is
            // caught and logged below.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = adObject.headline

            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            // Visibility is set in both branches so the result does not depend on the default in
            // the layout XML.
            adView.bodyView?.apply {
                if (adObject.body == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    (this as TextView).text = adObject.body
                }
            }

            adView.callToActionView?.apply {
                if (adObject.callToAction == null) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    (this as Button).text = adObject.callToAction
                }
            }
            // When no icon is given, the icon slot collapses instead of showing an empty image.
            adView.iconView?.apply {
                if (adObject.icon == null) {
                    visibility = View.GONE
                } else {
                    (this as ImageView).setImageDrawable(adObject.icon?.drawable)
                    visibility = View.VISIBLE
                }
            }

            // This runs after every asset view is registered, so the SDK knows which views belong
            // to the ad and can fill the MediaView.
            adView.setNativeAd(adObject)



        } catch (e: Exception) {
            // Errors are logged, not rethrown, so the Flutter side gets no signal that binding
            // failed.
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    override fun getView(): View {
        return container
    }

    override fun dispose() {
        // Không có gì cần giải phóng
    }
}
