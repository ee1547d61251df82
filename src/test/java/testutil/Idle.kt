/*
 * Test helpers for Robolectric's paused main looper: idleUntil runs posted work, then checks its
 * condition, then sleeps 10 ms, and repeats until the condition holds or the timeout passes; texts
 * walks a view tree depth first and collects the text of each visible TextView.
 */
package testutil

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
        // The deadline is checked only after done() has run, so a condition that already holds
        // returns even with a zero timeout.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** The texts a view shows, in layout order; views that aren't visible show none. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
