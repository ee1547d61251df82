/*
 * Callbacks keyed by view id for native ad load progress, failure and ad lookup.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdCallback {
    fun onAdLoaded(viewId: String)
    fun onLoading(viewId: String)
    fun onLoadFailed(viewId: String)
    fun getLoadedAd(viewId: String): NativeAd?
}
