/*
 * Hosts the Flutter UI in full-screen immersive mode, connects native ad views to the Flutter
 * engine, and opens Main2Activity when Dart asks over a method channel. configureFlutterEngine
 * adds GoogleMobileAdsPlugin if the engine lacks it, then creates each ads manager with this
 * activity and attaches it to the engine. cleanUpFlutterEngine detaches the same managers, so it
 * needs configureFlutterEngine to have filled every lateinit field first. The companion keeps the
 * engine and the last native ad id and close type sent from Dart; other code reads them through
 * its getters. Immersive flags are applied again when the window regains focus or the navigation
 * bar reappears.
 */
package com.lorverix.couple_counter

import app.nativeads.ItemListAdsManager
import app.nativeads.NativeAdsManager
import app.nativeads.NativeAdsManagerCustomWidget
import app.nativeads.NativeAdsManagerFullScreenDialog
import app.nativeads.NativeAdsManagerFullScreenIntro
import app.nativeads.NativeAdsManagerIntroOne
import app.nativeads.NativeAdsManagerIntroTwo
import app.nativeads.NativeAdsManagerItemListCompleted
import app.nativeads.NativeAdsManagerItemListCouple
import app.nativeads.NativeAdsManagerItemListWish
import app.nativeads.NativeAdsManagerLanguageOne
import app.nativeads.NativeAdsManagerLanguageTwo
import app.nativeads.NativeAdsManagerPreviewFilter
import app.nativeads.NativeAdsManagerThemeChristmas
import app.nativeads.NativeAdsManagerThemeWinter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Companion fields are static, so they are shared by every instance of this activity. Each
         * openMyActivity call overwrites them, and the getters return these defaults until the
         * first call.
         */
        private var nativeAdId: String = "ca-app-pub-0000000000000000/0000000000"
        private var closeType: String = "medium"
        /**
         * Set at the end of configureFlutterEngine and null before that. cleanUpFlutterEngine does
         * not reset it, so it keeps pointing at the last configured engine.
         */
        private var flutterEngine: FlutterEngine? = null
        fun getFlutterEngine(): FlutterEngine? {
            return flutterEngine
        }

        fun getNativeAdId(): String {
            return nativeAdId
        }

        fun getCloseType(): String {
            return closeType
        }
    }
    /**
     * Each manager is lateinit and set only in configureFlutterEngine. Reading one earlier,
     * including from cleanUpFlutterEngine, throws UninitializedPropertyAccessException.
     */
    private lateinit var adsManagerThemeChristmas: NativeAdsManagerThemeChristmas
    private lateinit var adsManagerCustomWidget: NativeAdsManagerCustomWidget
    private lateinit var adsManagerItemListCompleted: NativeAdsManagerItemListCompleted
    private lateinit var adsManagerIntroOne: NativeAdsManagerIntroOne
    private lateinit var adsManagerIntroTwo: NativeAdsManagerIntroTwo
    private lateinit var adsManagerIntroThree: NativeAdsManager
    private lateinit var adsManagerFullScreenIntro: NativeAdsManagerFullScreenIntro
    private lateinit var adsManagerPreviewFilter: NativeAdsManagerPreviewFilter
    private lateinit var adsManagerFullScreenDialog: NativeAdsManagerFullScreenDialog
    private lateinit var adsManagerLanguageOne: NativeAdsManagerLanguageOne
    private lateinit var adsManagerLanguageTwo: NativeAdsManagerLanguageTwo
    private lateinit var adsManagerItemListWish: NativeAdsManagerItemListWish
    private lateinit var adsManagerItemListCouple: NativeAdsManagerItemListCouple
    private lateinit var adsManagerItemListStory: ItemListAdsManager
    private lateinit var adsManagerThemeWinter: NativeAdsManagerThemeWinter

    /**
     * Builds one bitmask from all six flags. The sticky flag lets bars shown by a swipe hide
     * again, and the three layout flags lay the content out as if the bars were already gone, so
     * it does not jump when they appear.
     */
    private fun getImmersiveUiFlags(): Int {
        return SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                SYSTEM_UI_FLAG_FULLSCREEN or
                SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * The listener passes the current visibility flags. A cleared HIDE_NAVIGATION bit means the
     * bars came back, so every flag is set again; for example, visibility 0 triggers the reset.
     * When the bit is still set, nothing is written, which keeps the listener from reacting to its
     * own change.
     */
    private fun restoreImmersiveMode(activity: MainActivity, visibility: Int) {
        if ((visibility and SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            activity.window.decorView.systemUiVisibility = getImmersiveUiFlags()
        }
    }
    /**
     * Only "openMyActivity" is handled; any other method gets notImplemented. If nativeId is
     * missing, nothing changes. If only typeClose is missing, nativeAdId is already updated, but
     * no activity starts and result is not answered.
     */
    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "openMyActivity") {
            val nativeId = call.argument<String>("nativeId") ?: return
            nativeAdId = nativeId
            val typeClose = call.argument<String>("typeClose") ?: return
            closeType = typeClose
            // Both companion fields are written before the start, so the getters already return
            // the new values when Main2Activity runs.
            val intent = Intent(activity, Main2Activity::class.java)
            activity.startActivity(intent)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Removes three factory ids straight from the ads plugin, then detaches each manager through
     * its own method. All of this runs before super, while the engine is still set up.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_admob_android")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_admob_android_intro")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_admob_android_full_screen")
        adsManagerFullScreenDialog.detachFromEngine(flutterEngine)
        adsManagerLanguageOne.detachFromEngine(flutterEngine)
        adsManagerLanguageTwo.unregister(flutterEngine)
        adsManagerItemListWish.detachFromEngine(flutterEngine)
        adsManagerItemListCouple.unregister(flutterEngine)
        adsManagerItemListStory.detachFromEngine(flutterEngine)
        adsManagerThemeWinter.unregisterFactory(flutterEngine)
        adsManagerThemeChristmas.unregisterFactory(flutterEngine)
        adsManagerCustomWidget.unregisterFactory(flutterEngine)
        adsManagerItemListCompleted.unregisterFactory(flutterEngine)
        adsManagerIntroOne.detachFromEngine(flutterEngine)
        adsManagerIntroTwo.detachEngine(flutterEngine)
        adsManagerIntroThree.unregisterFactory(flutterEngine)
        adsManagerPreviewFilter.unregister(flutterEngine)
        adsManagerFullScreenIntro.detachFromEngine(flutterEngine)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * The listener is registered once for each creation of the activity and reapplies immersive
     * mode whenever the system bars change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setOnSystemUiVisibilityChangeListener {
            restoreImmersiveMode(this, it)
        }
    }
    /**
     * Showing a dialog or switching apps can clear the flags, so they are set again each time
     * focus comes back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            window.decorView.systemUiVisibility = getImmersiveUiFlags()
        }
    }

    @SuppressLint("HardwareIds")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The plugin is added only when it is absent, which avoids registering it twice on a
        // reused engine, and it is added before super configures the engine.
        if (! flutterEngine.plugins.has(GoogleMobileAdsPlugin::class.java)) {
            flutterEngine.plugins.add(GoogleMobileAdsPlugin())
        }
        super.configureFlutterEngine(flutterEngine)
        // Each manager is built with this activity and attached right away, with itself passed as
        // the second argument. The attach method name differs by manager class, and
        // cleanUpFlutterEngine calls the matching detach.
        adsManagerFullScreenDialog = NativeAdsManagerFullScreenDialog(this)
        adsManagerFullScreenDialog.attachToEngine(flutterEngine, adsManagerFullScreenDialog)
        adsManagerLanguageOne = NativeAdsManagerLanguageOne(this)
        adsManagerLanguageOne.attachToEngine(flutterEngine, adsManagerLanguageOne)
        adsManagerLanguageTwo = NativeAdsManagerLanguageTwo(this)
        adsManagerLanguageTwo.register(flutterEngine, adsManagerLanguageTwo)
        adsManagerItemListWish = NativeAdsManagerItemListWish(this)
        adsManagerItemListWish.attachToEngine(flutterEngine, adsManagerItemListWish)
        adsManagerItemListCouple = NativeAdsManagerItemListCouple(this)
        adsManagerItemListCouple.register(flutterEngine, adsManagerItemListCouple)
        adsManagerItemListStory = ItemListAdsManager(this)
        adsManagerItemListStory.attachToEngine(flutterEngine, adsManagerItemListStory)
        adsManagerThemeWinter = NativeAdsManagerThemeWinter(this)
        adsManagerThemeWinter.attach(flutterEngine, adsManagerThemeWinter)
        adsManagerThemeChristmas = NativeAdsManagerThemeChristmas(this)
        adsManagerThemeChristmas.attachToEngine(flutterEngine, adsManagerThemeChristmas)
        adsManagerCustomWidget = NativeAdsManagerCustomWidget(this)
        adsManagerCustomWidget.attach(flutterEngine, adsManagerCustomWidget)
        adsManagerItemListCompleted = NativeAdsManagerItemListCompleted(this)
        adsManagerItemListCompleted.setupChannels(flutterEngine, adsManagerItemListCompleted)
        adsManagerIntroOne = NativeAdsManagerIntroOne(this)
        adsManagerIntroOne.attachToEngine(flutterEngine, adsManagerIntroOne)
        adsManagerIntroTwo = NativeAdsManagerIntroTwo(this)
        adsManagerIntroTwo.attachEngine(flutterEngine, adsManagerIntroTwo)
        adsManagerIntroThree = NativeAdsManager(this)
        adsManagerIntroThree.attachToEngine(flutterEngine, adsManagerIntroThree)
        adsManagerFullScreenIntro = NativeAdsManagerFullScreenIntro(this)
        adsManagerFullScreenIntro.attachToEngine(flutterEngine, adsManagerFullScreenIntro)
        adsManagerPreviewFilter = NativeAdsManagerPreviewFilter(this)
        adsManagerPreviewFilter.register(flutterEngine, adsManagerPreviewFilter)
        // The engine is published only after every manager is attached, so code reading
        // getFlutterEngine never sees it half-configured.
        Companion.flutterEngine = flutterEngine
        // Dart must call the same channel name. The handler delegates to handleMethodCall with
        // this activity.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "methodChannelNativeFull")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(this, call, result)
            }


    }

}
