/*
 * Reports loading or failure for a view id and supplies a native ad, or null.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdsManagerListener {
    fun onLoadFailed(viewId: String)
    fun onLoading(viewId: String)
    fun getAd(): NativeAd?
}
