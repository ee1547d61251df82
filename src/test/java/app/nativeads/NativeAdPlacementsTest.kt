/*
 * Runs every native-ad placement through the same Dart-side scenarios, one parameterized
 * Robolectric run per entry in placements. Each test clears AdInventory and attaches the
 * placement's manager to a new FlutterEngine. It then acts as Dart would: it calls the main
 * channel through callFromDart, creates platform views through the registry, and reads the
 * messages sent back with sentToDart. AdInventory decides which unit ids serve an ad and counts
 * loads and undestroyed ads, which lets the tests check caching, failure reports, paid events and
 * destruction.
 */
package app.nativeads

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.AdValue
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.Robolectric
import testutil.idleUntil

/**
 * One native-ad placement as MainActivity attaches it. [list]: loadAds takes "nativeIds";
 * [early]: assignViewIdAndLoad builds the view (and reports a failure) before the ad arrives;
 * [keepsView]: "disposed" leaves the view in the factory; [dataSource]: paid events name the ad
 * source; [loadsOnRepeat]: a repeated assignViewIdAndLoad loads again instead of using the cache.
 */
class Placement(
    val name: String,
    val main: String,
    val type: String,
    val prefix: String,
    val list: Boolean = false,
    val early: Boolean = false,
    val keepsView: Boolean = false,
    val dataSource: Boolean = false,
    val loadsOnRepeat: Boolean = false,
    val attach: (Activity, FlutterEngine) -> Unit,
) {
    override fun toString() = name
}

/**
 * Each entry gives the main channel, the platform view type, the per-view channel prefix, the
 * flags and how to attach; every manager is passed to its own attach method as its listener.
 */
val placements = listOf(
    Placement("IntroOne", "native_intro_one_method", "native_factory_intro_one", "adsNativeIntroOne_") { a, e ->
        NativeAdsManagerIntroOne(a).let { it.attachToEngine(e, it) }
    },
    Placement("IntroTwo", "native_intro_two_method", "native_factory_intro_two", "adsNativeIntroTwo_") { a, e ->
        NativeAdsManagerIntroTwo(a).let { it.attachEngine(e, it) }
    },
    Placement("IntroThree", "native_intro_three_method", "native_factory_intro_three", "adsNativeIntroThree_") { a, e ->
        NativeAdsManager(a).let { it.attachToEngine(e, it) }
    },
    Placement("FullScreenIntro", "native_ads_full_screen_intro_method", "native_full_screen_intro",
        "adsNativeFullScreenIntro_", dataSource = true) { a, e ->
        NativeAdsManagerFullScreenIntro(a).let { it.attachToEngine(e, it) }
    },
    Placement("FullScreenDialog", "native_full_screen_dialog", "native_factory_full_screen_dialog",
        "adsNativeFullScreenDialog_", list = true, loadsOnRepeat = true) { a, e ->
        NativeAdsManagerFullScreenDialog(a).let { it.attachToEngine(e, it) }
    },
    Placement("LanguageOne", "native_language_one_method", "native_factory_language_one", "adsNativeLanguageOne_") { a, e ->
        NativeAdsManagerLanguageOne(a).let { it.attachToEngine(e, it) }
    },
    Placement("LanguageTwo", "native_language_two_method", "native_factory_language_two", "adsNativeLanguageTwo_") { a, e ->
        NativeAdsManagerLanguageTwo(a).let { it.register(e, it) }
    },
    Placement("PreviewFilter", "native_preview_filter_method", "native_factory_preview_filter",
        "adsNativePreviewFilter_", dataSource = true) { a, e ->
        NativeAdsManagerPreviewFilter(a).let { it.register(e, it) }
    },
    Placement("CustomWidget", "native_custom_widget_method", "native_factory_custom_widget", "adsNativeCustomWidget_") { a, e ->
        NativeAdsManagerCustomWidget(a).let { it.attach(e, it) }
    },
    Placement("ThemeChristmas", "native_theme_christmas_method", "native_factory_theme_christmas",
        "adsNativeThemeChristmas_") { a, e ->
        NativeAdsManagerThemeChristmas(a).let { it.attachToEngine(e, it) }
    },
    Placement("ThemeWinter", "native_theme_winter_method", "native_factory_theme_winter", "adsNativeThemeWinter_") { a, e ->
        NativeAdsManagerThemeWinter(a).let { it.attach(e, it) }
    },
    Placement("ItemListWish", "native_item_list_wish_method", "native_factory_item_list_wish",
        "adsNativeItemListWish_", list = true, early = true, keepsView = true) { a, e ->
        NativeAdsManagerItemListWish(a).let { it.attachToEngine(e, it) }
    },
    Placement("ItemListCouple", "native_item_list_couple_method", "native_factory_item_list_couple",
        "adsNativeItemListCouple_", list = true, early = true, keepsView = true) { a, e ->
        NativeAdsManagerItemListCouple(a).let { it.register(e, it) }
    },
    Placement("ItemListCompleted", "native_item_list_completed", "native_factory_item_list_completed",
        "adsNativeItemListCompleted_", list = true, early = true, keepsView = true) { a, e ->
        NativeAdsManagerItemListCompleted(a).let { it.setupChannels(e, it) }
    },
    Placement("ItemListStory", "native_item_list_story_method", "native_factory_item_list_story",
        "adsNativeItemListStory_", list = true, early = true, keepsView = true) { a, e ->
        ItemListAdsManager(a).let { it.attachToEngine(e, it) }
    },
)

/** Each placement run from the Dart side, through the manager MainActivity would attach. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class NativeAdPlacementsTest(private val p: Placement) {
    companion object {
        @JvmStatic
        @Parameters(name = "{0}")
        fun data() = placements.map { arrayOf<Any>(it) }

        /**
         * Shared by all instances; JUnit makes a new instance per test, so each test gets its own
         * unit id.
         */
        private var serial = 0
    }

    // The placement name plus the serial, e.g. "unit-IntroOne-0" when the first instance made is
    // an IntroOne run.
    private val unit = "unit-${p.name}-${serial++}"
    // Opaque green; compared by identity when checking the icon view.
    private val icon = ColorDrawable(0xFF00FF00.toInt())
    private lateinit var engine: FlutterEngine
    private val dart get() = engine.dartExecutor.binaryMessenger

    @Before
    fun attach() {
        // Cleared both before and after, so no served unit or count carries over between tests.
        AdInventory.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = FlutterEngine(activity)
        p.attach(activity, engine)
    }

    @After
    fun clear() = AdInventory.clear()

    // The paid value AdValue(2, "EUR", 1_500_000L) is what the paid-event check expects back as
    // precision 2, currency "EUR" and amount 1500000.
    private fun serve(id: String = unit) = AdInventory.serveNative(id, "Head $unit", "Body $unit", "Go $unit", icon,
        "Source $unit", AdValue(2, "EUR", 1_500_000L))

    /** List placements get a unit with nothing to serve first, so the served ad is at index 1. */
    private fun loadAds() = dart.callFromDart(p.main, "loadAds",
        if (p.list) mapOf("nativeIds" to listOf("$unit-none", unit)) else mapOf("nativeId" to unit))

    // Height goes as the double 320.0, the type the managers read it as.
    private fun assign(viewId: String = "v1") =
        dart.callFromDart(p.main, "assignViewIdAndLoad", mapOf("viewId" to viewId, "height" to 320.0))

    // Method names sent on one view's channel, in order; for FullScreenDialog and "v1" that
    // channel is "adsNativeFullScreenDialog_v1".
    private fun sent(viewId: String = "v1") =
        dart.sentToDart().filter { it.channel == p.prefix + viewId }.map { it.method }

    private fun paid() = dart.sentToDart().filter { it.channel == p.main && it.method == "onPaidEvent" }
        .map { it.arguments as Map<*, *> }

    // Goes through the platform view registry with a creation map holding viewId, the path Flutter
    // uses to embed the view.
    private fun create(viewId: String = "v1") =
        engine.platformViewsController.registry.createPlatformView(p.type, mapOf("viewId" to viewId)).view

    // Depth-first, parent before children, so every descendant of the view is checked.
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    // Serves an ad, loads, assigns "v1", waits for nativeAdLoaded, then creates the view and waits
    // for the first paid event.
    private fun loadShown(): View {
        serve()
        loadAds()
        assign()
        idleUntil { "nativeAdLoaded" in sent() }
        return create().also { idleUntil { paid().isNotEmpty() } }
    }

    @Test
    fun showsTheServedAdAndReportsItToDart() {
        val view = loadShown()
        val shown = sent()
        // Any onLoading must come before nativeAdLoaded. With none sent, lastIndexOf is -1 and the
        // check passes; ["onLoading", "nativeAdLoaded"] gives 0 < 1.
        assertTrue(shown.toString(), shown.lastIndexOf("onLoading") < shown.indexOf("nativeAdLoaded"))

        // Only visible views count, so an asset view hidden for a missing asset would fail these
        // checks.
        val views = all(view).filter { it.visibility == View.VISIBLE }
        val texts = views.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Head $unit", "Body $unit")))
        assertTrue(views.filterIsInstance<Button>().any { it.text == "Go $unit" })
        assertTrue(views.filterIsInstance<ImageView>().any { it.drawable === icon })

        // amount must be a Long, matching valueMicros, and idAds must be the served unit.
        val expected = mutableMapOf("currencyCode" to "EUR", "amount" to 1_500_000L, "precision" to 2, "idAds" to unit)
        if (p.dataSource) expected["dataSource"] = "Source $unit"
        assertEquals(expected, paid().last())
    }

    @Test
    fun nothingServedReportsFailureAndNeverLoaded() {
        loadAds()
        assign()
        // Early placements report a failure once when the view is built and once after the load,
        // so they need two.
        idleUntil { sent().count { it == "onLoadFailed" } >= if (p.early) 2 else 1 }
        assertFalse(sent().toString(), "nativeAdLoaded" in sent())
        assertTrue(paid().isEmpty())
    }

    @Test
    fun repeatUsesTheCachedAdAndDisposedForgetsTheView() {
        loadShown()
        dart.clearSentToDart()
        assign()
        idleUntil { "nativeAdLoaded" in sent() }
        // FullScreenDialog loads again on every assignViewIdAndLoad, giving two loads; the others
        // reuse their cached ad and stay at one.
        assertEquals(if (p.loadsOnRepeat) 2 else 1, AdInventory.loadCount(unit))
        assertTrue(all(create()).any { it is TextView && it.text == "Head $unit" })

        dart.callFromDart(p.main, "disposed", mapOf("viewId" to "v1"))
        // A placement that keeps views still creates "v1" after disposed; the others throw
        // IllegalArgumentException for the forgotten view.
        if (p.keepsView) assertNotNull(create()) else assertThrows(IllegalArgumentException::class.java) { create() }
        val before = AdInventory.loadCount(unit)
        dart.clearSentToDart()
        assign()
        // After disposal, assigning again must load once more and report the ad.
        idleUntil { AdInventory.loadCount(unit) == before + 1 && "nativeAdLoaded" in sent() }
    }

    @Test
    fun everyCallIsAnswered() {
        assertEquals("success", loadAds().kind)
        assertEquals("success", assign().kind)
        // height is left out, so the call must be answered with an error.
        assertEquals("error", dart.callFromDart(p.main, "assignViewIdAndLoad", mapOf("viewId" to "v2")).kind)
        assertEquals("success", dart.callFromDart(p.main, "disposed", mapOf("viewId" to "v1")).kind)
        assertEquals("notImplemented", dart.callFromDart(p.main, "unknown", null).kind)
    }

    /** Where views share ads another view's ad covers a failed load; else the view is told it failed. */
    @Test
    fun aFailedLoadBesideAnotherViewsAd() {
        loadShown()
        // With the inventory empty, v2's own load fails. Placements that are not early still
        // report nativeAdLoaded because an ad held from v1 covers it, as FullScreenDialog's
        // nativeAds is never cleared.
        AdInventory.clear()
        assign("v2")
        if (p.early) {
            idleUntil { sent("v2").count { it == "onLoadFailed" } >= 2 }
            assertFalse("nativeAdLoaded" in sent("v2"))
        } else {
            idleUntil { "nativeAdLoaded" in sent("v2") }
        }
    }

    /** "disposed" for one view leaves the other view's ad, unless it disposes the whole list. */
    @Test
    fun disposingOneViewLeavesTheOthersAd() {
        loadShown()
        assign("v2")
        idleUntil { "nativeAdLoaded" in sent("v2") }
        dart.callFromDart(p.main, "disposed", mapOf("viewId" to "v1"))
        AdInventory.clear()
        dart.clearSentToDart()
        assign("v2")
        // Expected outcome: failure for placements that keep views, and nativeAdLoaded from a held
        // ad for the others.
        idleUntil { (if (p.keepsView) "onLoadFailed" else "nativeAdLoaded") in sent("v2") }
    }

    /** A list keeps one ad per view (the dialog one per unit) and destroys the ads it drops. */
    @Test
    fun adsAPlacementDropsAreDestroyed() {
        serve()
        serve("$unit-2")
        dart.callFromDart(p.main, "loadAds",
            if (p.list) mapOf("nativeIds" to listOf(unit, "$unit-2")) else mapOf("nativeId" to unit))
        assign()
        idleUntil { "nativeAdLoaded" in sent() }
        // FullScreenDialog keeps one ad per unit, so both served units stay live; the other
        // placements keep one.
        assertEquals(if (p.list && !p.keepsView) 2 else 1, AdInventory.liveNativeAds())
        if (p.keepsView) {
            dart.callFromDart(p.main, "disposed", mapOf("viewId" to "v1"))
            // Disposing the keeping placements' view destroys every ad they hold.
            assertEquals(0, AdInventory.liveNativeAds())
        }
    }

    @Test
    fun tapOnTheCallToActionLoadsAgain() {
        // single fails unless exactly one button shows the served call to action.
        val button = all(loadShown()).filterIsInstance<Button>().single { it.text == "Go $unit" }
        dart.clearSentToDart()
        // The test expects the click to start a new load, as FullScreenDialog's onAdClicked does,
        // raising the unit's load count to two.
        button.performClick()
        idleUntil { AdInventory.loadCount(unit) == 2 && "nativeAdLoaded" in sent() }
    }
}
