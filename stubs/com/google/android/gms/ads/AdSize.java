// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.AdSize (sizes in dp).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The given width; a height of about 15% of it, kept within 50..90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The context is ignored, unlike the SDK, so the width alone decides: 320 gives 48, which
        // is raised to 50.
        int height = Math.round(width * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
