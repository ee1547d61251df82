// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.ResponseInfo.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String adSourceName) {
        this.loadedAdapterResponseInfo = new AdapterResponseInfo(adSourceName);
    }

    /**
     * Always non-null in this stub; the SDK's can return null.
     */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
