/*
 * Shows a collapsible Ad Manager banner at the bottom of the current activity and drives it from
 * Flutter. "show" creates or reuses the banner view, adds it over the activity content and starts
 * a load, "isShowing" reports its height and "dismiss" removes it. Listener callbacks turn ad
 * events into JSON strings pushed to the event channel. The view, activity, load flag and event
 * sink are shared state, so an activity must be attached before "show", and events sent before
 * Dart listens are dropped.
 */
package collapsible.banner

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.hardware.display.DisplayManagerCompat
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** CollapsibleBannerPlugin */
class CollapsibleBannerPlugin : FlutterPlugin, ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel

    /**
     * Null until the first "show", and again after "dismiss" or activity detach; otherwise it is
     * the view attached to the activity content.
     */
    private var bannerView: AdManagerAdView? = null
    private var activity: Activity? = null
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Set by the ad listener, reset when a new view is created, and read by "isShowing" and
     * `loadBanner`.
     */
    private var adLoaded = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "collapsible_method")
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "show" -> {
                    // The view is created once and reused while the banner ID stays the same. Later
                    // "show" calls only make it visible again and reload it.
                    if (bannerView != null && bannerView!!.adUnitId != call.argument<String>("bannerId")) {
                        (bannerView!!.parent as ViewGroup).removeView(bannerView)
                        // The old view is destroyed and cleared, so the block below builds a fresh
                        // one for the new ad unit ID.
                        bannerView!!.destroy()
                        bannerView = null
                    }
                    if (bannerView == null) {
                        // Cleared so "isShowing" answers 0 until this new view's first load
                        // succeeds.
                        adLoaded = false
                        bannerView = AdManagerAdView(activity!!)
                        bannerView!!.setBackgroundColor(Color.WHITE)
                        bannerView!!.setAdSize(createAdSize())

                        val params = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // Bottom gravity pins the banner to the bottom of the content frame, drawn
                        // above the Flutter view added earlier.
                        params.gravity = Gravity.BOTTOM
                        activity!!.addContentView(bannerView, params)
                    } else {
                        // Reached only on a repeat "show" with the same ID, because "dismiss"
                        // always drops the view.
                        bannerView!!.visibility = View.VISIBLE
                    }

                    // Registered again on every "show"; the event carries the adapter's source
                    // name, or an empty string when there is no response info.
                    bannerView!!.setOnPaidEventListener { adValue ->
                        Log.e("CollapseBanner", "OnPaidEvent")
                        sendEvent(
                            true, createAdSize().height, PaidEventData(
                                bannerView!!.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: "",
                                adValue.valueMicros.toDouble(),
                                adValue.currencyCode,
                            ),
                            adsLoaded = null,
                            adsOpened = null,
                        )
                    }

                    val args = call.arguments as Map<String, Any>
                    loadBanner(args["bannerId"] as String)
                    result.success(null)
                }

                "isShowing" -> {
                    // The height is the adaptive size's height in dp, and it is reported only
                    // after a successful load.
                    if (bannerView != null && adLoaded) {
                        result.success(createAdSize().height)
                        return@setMethodCallHandler
                    }

                    result.success(0)
                }

                "dismiss" -> {
                    if (bannerView != null) {
                        // The view is fully destroyed, so the next "show" builds a new one.
                        bannerView!!.visibility = View.GONE
                        (bannerView!!.parent as ViewGroup).removeView(bannerView)
                        bannerView!!.destroy()
                        bannerView = null
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "collapsible_event")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // While this sink is null, `sendEvent` drops every event.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    private fun loadBanner(bannerId: String) {
        // An ad view's unit ID can be set only once, so it is assigned only when it differs, which
        // in practice means a fresh view.
        if (bannerView!!.adUnitId != bannerId) {
            bannerView!!.adUnitId = bannerId
        }

        val adRequest = bannerAdRequest()
        // The listener is replaced on each load; a failure sends loaded=false with height 0, and
        // the other callbacks send the current height plus one flag.
        bannerView!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(e: LoadAdError) {
                adLoaded = false
                sendEvent(false, 0, null, null, null)
            }

            override fun onAdLoaded() {
                adLoaded = true
                sendEvent(true, createAdSize().height, null, true, null, null)
            }

            override fun onAdImpression() {
                sendEvent(true, createAdSize().height, null, null, null, true)
            }
            override fun onAdOpened() {
                sendEvent(true, createAdSize().height, null, null, true)
            }

        }
        // Loading is asynchronous, so the listener reports the outcome later.
        bannerView!!.loadAd(adRequest)

        // On a repeat "show" of a view that has already loaded, Dart gets the loaded event at once
        // instead of waiting for the reload.
        if (adLoaded) {
            sendEvent(true, createAdSize().height, null, true, null, null)
        }
    }

    private fun bannerAdRequest(): AdManagerAdRequest {
        val extras = Bundle()
        // This network extra asks for a collapsible banner anchored at the bottom.
        extras.putString("collapsible", "bottom")
        return AdManagerAdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    private fun createAdSize(): AdSize {
        val display = getDisplayMetrics()
        val adWidthPixels = display.widthPixels
        val density = display.density
        // The width is converted to dp; for example, 1080 px at density 2.75 gives 392.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity!!, adWidth)
    }

    private fun getDisplayMetrics(): DisplayMetrics {
        val display: DisplayMetrics
        // From API 30 on, metrics come from a context bound to the default display, replacing the
        // deprecated `defaultDisplay.getMetrics` path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val defaultDisplay = DisplayManagerCompat.getInstance(activity!!).getDisplay(Display.DEFAULT_DISPLAY)
            val displayContext = activity!!.createDisplayContext(defaultDisplay!!)
            display = displayContext.resources.displayMetrics
        } else {
            //To support below Android R
            display = DisplayMetrics()
            val windowManager: WindowManager = activity!!.windowManager
            windowManager.defaultDisplay.getMetrics(display)
        }

        return display
    }

    /**
     * Builds a JSON object with "loaded" and "heightBanner", nests the paid data if given, and
     * adds "adsLoaded", "adsOpened" or "adsImpression" as true whenever the matching argument is
     * non-null; for example, `onAdLoaded` yields
     * {"loaded":true,"heightBanner":h,"adsLoaded":true}.
     */
    fun sendEvent(loaded: Boolean, height: Int, paidData: PaidEventData?, adsLoaded: Boolean?, adsOpened: Boolean?, adsImpression: Boolean? = null) {
        val gson = Gson()
        val map = mutableMapOf<String, Any>(
            "loaded" to loaded,
            "heightBanner" to height,
        )

        if (paidData != null) {
            map["paidData"] = paidData.toMap()
        }

        if (adsLoaded != null) {
            map["adsLoaded"] = true;
        }

        if (adsOpened != null) {
            map["adsOpened"] = true;
        }

        if (adsImpression != null) {
            map["adsImpression"] = true;
        }

        if (eventSink != null) {
            eventSink!!.success(gson.toJson(map))
        }
    }


    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing both handlers stops the engine from routing calls or stream events to this
        // instance.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * The activity reference is kept during a config change until reattachment replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // The view is destroyed without being removed from its parent, and cleared so a later
        // "show" creates a new one.
        bannerView?.destroy()
        bannerView = null
        activity = null
    }
}
