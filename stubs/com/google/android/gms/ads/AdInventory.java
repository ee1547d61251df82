// Stand-in for the Google Mobile Ads SDK: not an SDK class. The inventory the stand-in serves from,
// filled by a test or the start example, per ad unit id.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class AdInventory {
    /** What one ad unit serves; the text fields and icon are null for a banner. */
    static final class Served {
        final String headline, body, callToAction, adSourceName;
        final Drawable icon;
        final AdValue paidValue;

        Served(String headline, String body, String callToAction, Drawable icon,
               String adSourceName, AdValue paidValue) {
            this.headline = headline;
            this.body = body;
            this.callToAction = callToAction;
            this.icon = icon;
            this.adSourceName = adSourceName;
            this.paidValue = paidValue;
        }
    }

    /**
     * Unlike the SDK, which fetches ads over the network, loads in this stub are answered from
     * these static maps keyed by ad unit id. Every loader and view in the process shares them, and
     * they keep their contents until clear() runs.
     */
    private static final Map<String, Served> nativeAds = new HashMap<>();
    private static final Map<String, Served> banners = new HashMap<>();
    private static final Map<String, Integer> loadCounts = new HashMap<>();
    private static final Set<Object> liveNativeAds = Collections.newSetFromMap(new IdentityHashMap<>());

    private AdInventory() {}

    /** Every native load for adUnitId gets a new ad with these values; paidValue null reports nothing. */
    public static synchronized void serveNative(String adUnitId, String headline, String body,
            String callToAction, Drawable icon, String adSourceName, AdValue paidValue) {
        nativeAds.put(adUnitId, new Served(headline, body, callToAction, icon, adSourceName, paidValue));
    }

    /** Every banner load for adUnitId succeeds; paidValue null reports nothing. */
    public static synchronized void serveBanner(String adUnitId, String adSourceName, AdValue paidValue) {
        banners.put(adUnitId, new Served(null, null, null, null, adSourceName, paidValue));
    }

    /** Load requests made for adUnitId so far, native and banner. */
    public static synchronized int loadCount(String adUnitId) {
        Integer count = loadCounts.get(adUnitId);
        return count == null ? 0 : count;
    }

    /** Native ads served and not destroyed yet. */
    public static synchronized int liveNativeAds() {
        return liveNativeAds.size();
    }

    /** Empties the inventory and the counts. */
    public static synchronized void clear() {
        nativeAds.clear();
        banners.clear();
        loadCounts.clear();
        liveNativeAds.clear();
    }

    static synchronized void setLive(Object nativeAd, boolean live) {
        if (live) liveNativeAds.add(nativeAd); else liveNativeAds.remove(nativeAd);
    }

    /** Counts a native load request and answers what is served for it, or null. */
    static synchronized Served requestNative(String adUnitId) {
        loadCounts.merge(adUnitId, 1, Integer::sum);
        return nativeAds.get(adUnitId);
    }

    /** Counts a banner load request and answers what is served for it, or null. */
    static synchronized Served requestBanner(String adUnitId) {
        loadCounts.merge(adUnitId, 1, Integer::sum);
        return banners.get(adUnitId);
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }
}
