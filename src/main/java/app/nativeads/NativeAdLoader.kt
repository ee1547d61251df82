package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Source of one ad, with loading callbacks keyed by view id.
 */
interface NativeAdLoader {
    fun getAd(): NativeAd?
    fun onAdLoaded(viewId: String)
    fun onLoading(viewId: String)
    fun onLoadFailed(viewId: String)

}
