package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Source of one ad, with status callbacks keyed by view id.
 */
interface NativeAdStore{
    fun getAd(): NativeAd?
    fun notifyLoaded(viewId: String)
    fun notifyLoadFailed(viewId: String)

}
