package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * The notify methods take an ad type, while getNativeAd takes a view id.
 */
interface NativeAdEventListener2 {

    fun notifyAdLoaded(adType: String)
    fun notifyLoading(adType: String)
    fun notifyLoadFailed(adType: String)

    fun getNativeAd(viewId: String): NativeAd?
}
