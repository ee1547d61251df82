/*
 * Hands out one held native ad and accepts per-view load success or failure.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdProvider3 {
    fun getFirstAd(): NativeAd?
    fun notifyAdLoaded(viewId: String)
    fun notifyLoadFailed(viewId: String)
}
