/*
 * Hands out a loaded native ad and hears about view loading and disposal.
 */
package app.nativeads

import com.google.android.gms.ads.nativead.NativeAd

interface NativeAdProvider2 {

    fun getAd(): NativeAd?

    fun disposeView(viewId: String)

    fun onLoading(viewId: String)
}
