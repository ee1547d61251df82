/*
 * Supplies the first held native ad and receives per-view load outcomes.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdHost {
    fun getFirstAd(): NativeAd?
    fun notifyAdLoaded(viewId: String)
    fun notifyLoadFailed(viewId: String)
}
