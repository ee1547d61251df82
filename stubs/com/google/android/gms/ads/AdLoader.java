// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.AdLoader, loading native ads
// from the stand-in's AdInventory.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private final AtomicInteger pendingLoads = new AtomicInteger();

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /** Answers on the main looper, after this call has returned. */
    public void loadAd(AdRequest request) {
        // The request argument is ignored here, unlike the SDK, where it shapes the ad request.
        // The answer comes from AdInventory on a later main-looper turn.
        pendingLoads.incrementAndGet();
        AdInventory.Served served = AdInventory.requestNative(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            pendingLoads.decrementAndGet();
            if (served == null) {
                if (adListener != null) adListener.onAdFailedToLoad(AdInventory.noFill());
                return;
            }
            NativeAd ad = new ServedNativeAd(served, adListener);
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(ad);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /** True between loadAd and its callback. */
    public boolean isLoading() {
        return pendingLoads.get() > 0;
    }

    /** A native ad made from what the inventory serves, counted live until destroyed. */
    private static final class ServedNativeAd extends NativeAd {
        ServedNativeAd(AdInventory.Served s, AdListener adListener) {
            super(s.headline, s.body, s.callToAction, s.icon, new MediaContent(),
                    new ResponseInfo(s.adSourceName), s.paidValue, adListener);
            AdInventory.setLive(this, true);
        }

        @Override
        public void destroy() {
            super.destroy();
            AdInventory.setLive(this, false);
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            // The context is dropped in this stub, unlike the SDK's builder, which needs it to
            // load.
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /** Options change nothing here. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
