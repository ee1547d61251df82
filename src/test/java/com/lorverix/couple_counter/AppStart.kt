/*
 * Runs the whole app under Robolectric as a scripted session. It loads ad units from the inventory
 * file into AdInventory, launches MainActivity, then replays each line of the calls file against
 * the engine's messenger or its platform view registry. After every line it waits for background
 * work to go quiet and prints what Dart received. It then clears that log, so the next line shows
 * only its own messages, and opens any activity the line started.
 */
package com.lorverix.couple_counter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.AdValue
import com.google.gson.Gson
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.texts

/**
 * Starts the app under Robolectric, its host here, and plays the Dart side from a file of calls:
 *
 *     mvn test -Dtest=AppStart -Dcalls=examples/start.calls -Dinventory=examples/inventory.txt
 *
 * Calls file, a line each: `call <channel> <method> [JSON arguments]` or `view <view type> <JSON
 * creation arguments>`; `#` starts a comment. Inventory file, a line each, fields split by `|`:
 * `native|<ad unit>|<headline>|<body>|<call to action>|<ad source>|<currency>|<value micros>` or
 * `banner|<ad unit>|<ad source>|<currency>|<value micros>`. It prints every message that reaches
 * the Dart side and the text each created view and each opened screen shows. Not a test: Surefire
 * runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // Without -Dinventory, the return ends run() at once, so no calls are played at all. Blank
        // inventory lines are skipped, but # lines are not treated as comments here.
        File(System.getProperty("inventory") ?: return).readLines().filter { it.isNotBlank() }.forEach {
            val f = it.split("|")
            // Currency and micros are always the last two fields, so one read fits both line
            // forms. For banner|u|src|USD|700000, f.size is 5, f[3] is the currency and f[4] the
            // micros.
            val paid = AdValue(1, f[f.size - 2], f.last().toLong())
            if (f[0] == "native") AdInventory.serveNative(f[1], f[2], f[3], f[4], ColorDrawable(Color.MAGENTA), f[5], paid)
            else AdInventory.serveBanner(f[1], f[2], paid)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = MainActivity.getFlutterEngine()!!
        val dart = engine.dartExecutor.binaryMessenger
        println("started ${activity.application.javaClass.simpleName} and ${activity.javaClass.simpleName}")
        File(System.getProperty("calls")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                // Limiting the split to four fields keeps a call's JSON arguments whole even when
                // they contain spaces.
                val parts = line.split(" ", limit = 4)
                if (parts[0] == "view") {
                    val args = Gson().fromJson(parts[2], Map::class.java)
                    val view = engine.platformViewsController.registry.createPlatformView(parts[1], args)
                    // Passing the current count means settle measures quiet from this point, not
                    // from zero.
                    settle(dart.sentToDart().size) { dart.sentToDart().size }
                    println("  view shows: ${texts(view.view)}")
                } else {
                    val args = parts.getOrNull(3)?.let { Gson().fromJson(it, Any::class.java) }
                    val reply = dart.callFromDart(parts[1], parts[2], args)
                    settle(dart.sentToDart().size) { dart.sentToDart().size }
                    println("  answer: ${reply.kind ?: "none"}${reply.value?.let { " $it" } ?: ""}")
                }
                dart.sentToDart().forEach { println("  dart got: $it") }
                dart.clearSentToDart()
                // Reading nextStartedActivity consumes it, so each started activity is opened
                // once, built from its intent's component class name.
                shadowOf(activity).nextStartedActivity?.let { intent ->
                    val opened = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
                    // With a constant count, settle simply idles for its twenty quiet rounds.
                    settle(0) { 0 }
                    println("  opened ${opened.javaClass.simpleName}, shows: ${texts(opened.window.decorView)}")
                }
            }
    }

    /** Idles the main looper until [count] has stayed the same for a while: loads run on other threads. */
    private fun settle(start: Int, count: () -> Int) {
        var last = start
        var quiet = 0
        // Needs twenty unchanged rounds in a row, each an idle plus a 10 ms sleep, so it returns
        // only after at least 200 ms with no new message. Any change resets the tally to zero.
        while (quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            val now = count()
            quiet = if (now == last) quiet + 1 else 0
            last = now
        }
    }
}
