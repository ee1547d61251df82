// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.nativead.NativeAdView. Taking an
// ad reports its paid value; a tap on a registered asset view then reaches the ad's loader's AdListener.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    private final OnClickListener assetClick = v -> {
        if (nativeAd != null) nativeAd.onClicked();
    };

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the tap listener from the old asset view to the new one. */
    private <V extends View> V register(View old, V view) {
        if (old != null && old != view) old.setOnClickListener(null);
        if (view != null) view.setOnClickListener(assetClick);
        return view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = register(headlineView, view);
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = register(bodyView, view);
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = register(callToActionView, view);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = register(iconView, view);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = register(mediaView, view);
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /** The ad is shown: it reports its paid value. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        // The paid value is reported as soon as the ad is set, even while the view is detached or
        // hidden. The SDK counts an impression only once the view is on screen.
        if (ad != null) ad.onShown();
    }
}
