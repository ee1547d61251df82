package app.nativeads

import android.os.Build

/**
 * Checks whether the device runs at least the given API level.
 */
object SdkVersions {
    /**
     * On an API 33 device, isSdkAtLeast(31) is true and isSdkAtLeast(34) is false.
     */
    fun isSdkAtLeast(apiLevel: Int): Boolean {
        return Build.VERSION.SDK_INT >= apiLevel
    }
}
