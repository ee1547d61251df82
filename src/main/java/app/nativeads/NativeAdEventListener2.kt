package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Every call is keyed by the Flutter view id.
 */
interface NativeAdEventListener2 {

    fun notifyAdLoaded(viewId: String)
    fun notifyLoading(viewId: String)
    fun notifyLoadFailed(viewId: String)

    fun getNativeAd(viewId: String): NativeAd?
}
