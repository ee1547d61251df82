/*
 * Callbacks keyed by view id for load progress, plus an ad accessor.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdEventListener {
    fun onLoadFailed(viewId: String)
    fun getNativeAd(): NativeAd?
    fun onLoading(viewId: String)
}
