/*
 * Like the event listener, with an extra callback for a finished load.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdListener {
    fun onLoadFailed(viewId: String)
    fun onAdLoaded(viewId: String)
    fun getNativeAd(): NativeAd?
    fun onLoading(viewId: String)
}
