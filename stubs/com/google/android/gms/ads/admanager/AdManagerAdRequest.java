// Stand-in for the Google Mobile Ads SDK: com.google.android.gms.ads.admanager.AdManagerAdRequest.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

/**
 * Not an AdRequest subclass here, unlike the SDK's class.
 */
public final class AdManagerAdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder {
        /** The extras change nothing here. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
