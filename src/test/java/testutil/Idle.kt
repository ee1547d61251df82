package testutil

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper until [done] holds: loads and coroutines finish on other threads and post
 * their answers to the main looper, as they would on a device.
 */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}
