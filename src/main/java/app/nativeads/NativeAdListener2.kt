/*
 * Callbacks for reporting per-view ad load results and getting a stored native ad.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdListener2 {
    fun onLoadFailed(viewId: String)
    fun onAdLoaded(viewId: String)
    fun getFirstAd(): NativeAd?
}
