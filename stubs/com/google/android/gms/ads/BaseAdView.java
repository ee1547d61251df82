// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.BaseAdView, the banner view
// that admanager.AdManagerAdView builds on; it loads from the stand-in's AdInventory.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // Only stored: this stub never sizes the view or the request by it.
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** A view takes one ad unit id: setting one again throws. */
    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit id is set on this view already.");
        }
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Null until a banner has loaded. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Callbacks of loads still pending are dropped. */
    public void destroy() {
        destroyed = true;
    }

    /**
     * Answers on the main looper, after this call has returned: loaded, the paid value, impression;
     * or a no-fill failure. The listeners are those set when the answer arrives.
     */
    protected void load() {
        // Unlike the SDK, which throws when the ad size or ad unit id is missing, this load goes
        // ahead without them. A null id finds nothing and fails with no fill.
        AdInventory.Served served = AdInventory.requestBanner(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (served == null) {
                if (adListener != null) adListener.onAdFailedToLoad(AdInventory.noFill());
                return;
            }
            responseInfo = new ResponseInfo(served.adSourceName);
            if (adListener != null) adListener.onAdLoaded();
            if (onPaidEventListener != null && served.paidValue != null) {
                onPaidEventListener.onPaidEvent(served.paidValue);
            }
            if (adListener != null) adListener.onAdImpression();
        });
    }
}
