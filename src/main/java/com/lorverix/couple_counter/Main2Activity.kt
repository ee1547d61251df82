/*
 * Lays out a FrameLayout holding the ad view and a close button before any ad is requested, so the
 * close control works while the load is pending. The loader's result then goes either to the
 * view's showAd or to finish.
 */
package com.lorverix.couple_counter

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.nativeads.NativeAdBannerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Opened by MainActivity on "openMyActivity": loads one native ad for MainActivity.getNativeAdId()
 * and shows it full screen, with a close control that finishes the activity. Without an ad it
 * finishes.
 */
class Main2Activity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // The height passed is ViewGroup.LayoutParams.MATCH_PARENT, which is -1, converted to
        // -1.0.
        val adView = NativeAdBannerView(
            MainActivity.getNativeAdId(), this, ViewGroup.LayoutParams.MATCH_PARENT.toDouble()
        )
        // The ad view is added first, so the close button added after it is drawn on top by the
        // FrameLayout.
        root.addView(adView.view)
        val close = Button(this)
        close.setText(R.string.close)
        close.setOnClickListener { finish() }
        // Top and end put the button in the upper right corner in a left-to-right layout.
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ))
        setContentView(root)

        AdLoader.Builder(this, MainActivity.getNativeAdId())
            .forNativeAd { ad -> adView.showAd(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    finish()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
