/*
 * Declares the load-status callbacks and ad lookup, each keyed by view id.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsCallback {
    fun notifyAdLoaded(viewId: String)
    fun notifyLoading(viewId: String)
    fun notifyLoadFailed(viewId: String)
    fun getNativeAd(viewId: String): NativeAd?
}
