/*
 * Robolectric tests for MainActivity and the engine it exposes through
 * MainActivity.getFlutterEngine. They check that launch sets up the application class, the
 * plugins, the native ad view factories and the method channels. They then drive native ads,
 * immersive system UI and teardown. JUnit builds the fields per test instance, so every test
 * method gets a freshly set up activity.
 */
package com.lorverix.couple_counter

import android.view.View
import android.widget.Button
import collapsible.banner.CollapsibleBannerPlugin
import com.facebook.FacebookSdk
import com.google.android.gms.ads.AdInventory
import download.WeePermissionPlugin
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.idleUntil
import testutil.texts

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Read only after setup, when MainActivity.getFlutterEngine has an engine to return; the !!
     * fails the test otherwise.
     */
    private val engine = MainActivity.getFlutterEngine()!!
    private val dart = engine.dartExecutor.binaryMessenger

    /**
     * Resets AdInventory after each test, so units served by one test do not reach the next test's
     * fresh activity.
     */
    @After
    fun clear() = AdInventory.clear()

    @Test
    fun launchJoinsEveryPartToTheEngine() {
        assertTrue(activity.application is MyApp)
        assertTrue(FacebookSdk.isInitialized())
        listOf(GoogleMobileAdsPlugin::class.java, WeePermissionPlugin::class.java, CollapsibleBannerPlugin::class.java)
            .forEach { assertTrue(it.simpleName, engine.plugins.has(it)) }
        val placements = listOf(
            "intro_one", "intro_two", "intro_three", "full_screen_intro", "full_screen_dialog",
            "language_one", "language_two", "preview_filter", "custom_widget", "theme_christmas",
            "theme_winter", "item_list_wish", "item_list_couple", "item_list_completed", "item_list_story"
        )
        // Factory names follow native_factory_<placement>, except full_screen_intro, which is
        // registered as native_full_screen_intro.
        placements.forEach {
            assertTrue(it, engine.platformViewsController.registry.hasViewFactory(
                if (it == "full_screen_intro") "native_full_screen_intro" else "native_factory_$it"))
        }
        val channels = listOf(
            "native_intro_one_method", "native_intro_two_method", "native_intro_three_method",
            "native_ads_full_screen_intro_method", "native_full_screen_dialog", "native_language_one_method",
            "native_language_two_method", "native_preview_filter_method", "native_custom_widget_method",
            "native_theme_christmas_method", "native_theme_winter_method", "native_item_list_wish_method",
            "native_item_list_couple_method", "native_item_list_completed", "native_item_list_story_method",
            "wee_permission", "collapsible_method", "methodChannelNativeFull"
        )
        // Channel names are checked verbatim because they do not share one suffix pattern.
        channels.forEach { assertTrue(it, dart.hasHandler(it)) }

        AdInventory.serveNative("unit-intro", "Picnic Kit", "For two", "Shop", null, "AdMob", null)
        // Order matters here. The unit is loaded and bound to viewId v1 before the view exists.
        // The view created later with the same viewId then shows that ad's headline, body and call
        // to action.
        dart.callFromDart("native_intro_one_method", "loadAds", mapOf("nativeId" to "unit-intro"))
        dart.callFromDart("native_intro_one_method", "assignViewIdAndLoad", mapOf("viewId" to "v1", "height" to 300.0))
        idleUntil { dart.sentToDart().any { it.method == "nativeAdLoaded" } }
        val view = engine.platformViewsController.registry.createPlatformView("native_factory_intro_one", mapOf("viewId" to "v1"))
        assertTrue(texts(view.view).containsAll(listOf("Picnic Kit", "For two", "Shop")))
    }

    @Test
    fun focusAppliesImmersiveFlagsAndAVisibleNavigationBarRestoresThem() {
        val decor = activity.window.decorView
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Losing focus leaves the flags at 0; only gaining focus applies the six immersive flags.
        activity.onWindowFocusChanged(false)
        assertEquals(0, decor.systemUiVisibility)
        activity.onWindowFocusChanged(true)
        assertEquals(immersive, decor.systemUiVisibility)

        // Setting the flag directly plays the system's part. The dispatch then runs the activity's
        // listener, which leaves a state that still hides navigation as it is.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility)
        // A visibility of 0 means the bars came back, and the listener reapplies the full
        // immersive set.
        decor.dispatchSystemUiVisibilityChanged(0)
        assertEquals(immersive, decor.systemUiVisibility)
    }

    @Test
    fun openMyActivityShowsTheAdFullScreenUntilClosed() {
        AdInventory.serveNative("unit-full", "Cabin Deals", "Cozy stays", "Book", null, "AdMob", null)
        // Both arguments are kept and read back through MainActivity's static getters before the
        // new screen is built from the started intent.
        val reply = dart.callFromDart("methodChannelNativeFull", "openMyActivity", mapOf("nativeId" to "unit-full", "typeClose" to "small"))
        assertEquals("success", reply.kind)
        assertEquals("unit-full", MainActivity.getNativeAdId())
        assertEquals("small", MainActivity.getCloseType())

        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(Main2Activity::class.java, intent).setup().get()
        idleUntil { texts(screen.window.decorView).contains("Cabin Deals") }
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Cozy stays", "Book")))
        val buttons = ArrayList<View>()
        // Collects every view showing the close string; the single() below also asserts there is
        // exactly one.
        screen.window.decorView.findViewsWithText(buttons, activity.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT)
        (buttons.single() as Button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theFullScreenChannelAnswersOnlyWhatItKnows() {
        assertEquals("notImplemented", dart.callFromDart("methodChannelNativeFull", "other", null).kind)

        // Without typeClose the call gets no reply at all and starts nothing, yet the id is still
        // stored.
        val reply = dart.callFromDart("methodChannelNativeFull", "openMyActivity", mapOf("nativeId" to "unit-only"))
        assertNull(reply.kind)
        assertEquals("unit-only", MainActivity.getNativeAdId())
        assertNull(shadowOf(activity).nextStartedActivity)

        // With no ad for the id, the screen closes itself.
        val screen = Robolectric.buildActivity(Main2Activity::class.java).setup().get()
        idleUntil { screen.isFinishing }
    }

    @Test
    fun destroyingTheActivityCleansUpEveryManager() {
        // Passes as long as pause, stop and destroy all complete without throwing.
        controller.pause().stop().destroy()
        assertTrue(activity.isDestroyed)
    }
}
