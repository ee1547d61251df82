/*
 * Per-view contract: fetch a view's ad by id and report loading, success or failure.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdRequestListener {
    fun getNativeAd(viewId: String): NativeAd?

    fun onAdLoaded(viewId: String)

    fun onLoadFailed(viewId: String)

    fun onLoading(viewId: String)
}
