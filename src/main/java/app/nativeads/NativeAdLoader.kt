package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Source of one ad, with loading callbacks keyed by id.
 */
interface NativeAdLoader {
    fun getAd(): NativeAd?
    fun onAdLoaded(id: String)
    fun onLoading(id: String)
    fun onLoadFailed(id: String)

}
