/*
 * Robolectric tests for CollapsibleBannerPlugin that run it inside a real FlutterEngine. Each test
 * serves banner units through AdInventory and calls "collapsible_method" the way Dart would. It
 * then checks two things: the AdManagerAdView placed in the activity's content, and the JSON
 * strings streamed back on "collapsible_event". The events list collects for the whole test, so
 * the counts passed to show are running totals across calls.
 */
package collapsible.banner

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.admanager.AdManagerAdView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.idleUntil

// 411 dp wide: the adaptive banner's height follows from that width.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CollapsibleBannerPluginTest {
    private lateinit var activity: Activity
    private lateinit var dart: BinaryMessenger
    private lateinit var events: List<Any?>
    /**
     * Worked out: 411 × 0.15 = 61.65, which rounds to 62. Changing the width qualifier above
     * changes every expected JSON string below.
     */
    private val height = 62 // 15% of 411 dp, as the ad service sizes an anchored adaptive banner

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = FlutterEngine(activity)
        engine.plugins.add(CollapsibleBannerPlugin())
        // Attaching to the activity lets the plugin reach the content view that banner() searches.
        engine.plugins.attachToActivity(activity)
        dart = engine.dartExecutor.binaryMessenger
        // The returned list fills as events arrive and is never cleared within a test, so later
        // indices depend on earlier shows.
        events = dart.listenFromDart("collapsible_event", null)
    }

    @After
    fun clear() = AdInventory.clear()

    /**
     * Looks only at direct children of the content view and returns null when no AdManagerAdView
     * is among them, which is how dismissal is checked.
     */
    private fun banner(): AdManagerAdView? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<AdManagerAdView>().firstOrNull()
    }

    /**
     * eventCount is cumulative. If a first show already produced 2 events, a second show that
     * emits three more must wait for 5.
     */
    private fun show(unit: String, eventCount: Int) {
        assertEquals("success", dart.callFromDart("collapsible_method", "show", mapOf("bannerId" to unit)).kind)
        idleUntil { events.size >= eventCount }
    }

    /**
     * Answers the banner height while an ad is loaded and 0 otherwise, as the assertions below
     * rely on.
     */
    private fun isShowing() = dart.callFromDart("collapsible_method", "isShowing", null).value

    @Test
    fun showAddsTheBannerAtTheBottomAndReportsItsEvents() {
        AdInventory.serveBanner("banner-1", "AdMob Network", AdValue(1, "USD", 1500000))
        // A served paid value adds the paidData event, so this load yields three events, and the
        // micros come back as a double.
        show("banner-1", 3)

        val view = banner()!!
        assertEquals(Gravity.BOTTOM, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(
            listOf(
                """{"loaded":true,"heightBanner":$height,"adsLoaded":true}""",
                """{"loaded":true,"heightBanner":$height,"paidData":{"ad_source":"AdMob Network","amount":1500000.0,"currency":"USD"}}""",
                """{"loaded":true,"heightBanner":$height,"adsImpression":true}""",
            ),
            events
        )
        assertEquals(height, isShowing())
    }

    @Test
    fun dismissRemovesTheBannerAndTheNextShowBuildsANewOne() {
        // With no paid value, a load yields only two events: loaded and impression.
        AdInventory.serveBanner("banner-1", "AdMob Network", null)
        show("banner-1", 2)
        val first = banner()!!

        assertEquals("success", dart.callFromDart("collapsible_method", "dismiss", null).kind)
        assertNull(banner())
        assertEquals(0, isShowing())
        // hide is not handled by this plugin; only dismiss removes the banner.
        assertEquals("notImplemented", dart.callFromDart("collapsible_method", "hide", null).kind)

        // The new view reports nothing loaded until its own load answers.
        dart.callFromDart("collapsible_method", "show", mapOf("bannerId" to "banner-1"))
        // Asserted before idling, so the new view's load has not answered yet.
        assertEquals(0, isShowing())
        idleUntil { events.size >= 4 }
        assertEquals(4, events.size)
        assertNotSame(first, banner())
        assertEquals(height, isShowing())
    }

    @Test
    fun showWithAnotherBannerIdLoadsThatUnit() {
        AdInventory.serveBanner("banner-1", "AdMob Network", null)
        AdInventory.serveBanner("banner-2", "Other Network", AdValue(1, "USD", 700000))
        show("banner-1", 2)
        // Events 0 and 1 came from banner-1. banner-2 then adds loaded at index 2, paidData at 3
        // and impression at 4, hence the total of 5.
        show("banner-2", 5)

        assertEquals("banner-2", banner()!!.adUnitId)
        assertEquals(
            """{"loaded":true,"heightBanner":$height,"paidData":{"ad_source":"Other Network","amount":700000.0,"currency":"USD"}}""",
            events[3]
        )
    }

    @Test
    fun aUnitWithNothingToServeReportsNotLoaded() {
        // An empty unit yields a single event with loaded false, height 0 and no adsLoaded flag.
        show("banner-empty", 1)

        assertEquals(listOf("""{"loaded":false,"heightBanner":0}"""), events)
        assertEquals(0, isShowing())
    }
}
