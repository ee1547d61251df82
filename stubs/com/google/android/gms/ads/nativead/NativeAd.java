// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.nativead.NativeAd. The stand-in's
// AdLoader makes one for each native ad its inventory serves.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final ResponseInfo responseInfo;
    private final AdValue paidValue;
    private final AdListener adListener;
    private volatile OnPaidEventListener onPaidEventListener;
    private volatile boolean destroyed;

    /** adListener is the loader's, told of clicks; paidValue null reports nothing. */
    protected NativeAd(String headline, String body, String callToAction, Drawable icon,
                       MediaContent mediaContent, ResponseInfo responseInfo, AdValue paidValue,
                       AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon == null ? null : new Image(icon);
        this.mediaContent = mediaContent;
        this.responseInfo = responseInfo;
        this.paidValue = paidValue;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** Null when the ad has no icon. */
    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Releases the ad: it reports and forwards nothing more. */
    public void destroy() {
        destroyed = true;
    }

    /** A NativeAdView shows this ad: its paid value goes to its listener. */
    void onShown() {
        // The paid value is reported on every setNativeAd call, not once per impression as in the
        // SDK, so a second view, or setting the same ad again, reports it again.
        if (destroyed) return;
        OnPaidEventListener listener = onPaidEventListener;
        if (listener != null && paidValue != null) listener.onPaidEvent(paidValue);
    }

    /** One of the ad's asset views was tapped. */
    void onClicked() {
        if (adListener == null || destroyed) return;
        // Clicked, opened and closed all arrive at once here, unlike the SDK, where closed waits
        // until the user comes back.
        adListener.onAdClicked();
        adListener.onAdOpened();
        adListener.onAdClosed();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
