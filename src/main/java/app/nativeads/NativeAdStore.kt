package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Source of one ad, with status callbacks keyed by id.
 */
interface NativeAdStore{
    fun getAd(): NativeAd?
    fun notifyLoaded(id: String)
    fun notifyLoadFailed(id: String)

}
