/*
 * Contract for supplying a native ad and reporting per-view load outcomes.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdSource {
    fun getAd(): NativeAd?
    fun notifyAdLoaded(viewId: String)
    fun notifyLoadFailed(viewId: String)
}
