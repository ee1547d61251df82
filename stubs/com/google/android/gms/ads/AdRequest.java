// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.AdRequest.
package com.google.android.gms.ads;

public class AdRequest {
    public static final class Builder {
        /**
         * Always an empty request, unlike the SDK, whose builder also carries targeting.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
