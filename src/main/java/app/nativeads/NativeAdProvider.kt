/*
 * Contract for supplying a loaded native ad and reporting per-view load results.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdProvider {
    fun getNativeAd(): NativeAd?

    fun onAdLoaded(viewId: String)

    fun onLoadFailed(viewId: String)
}
