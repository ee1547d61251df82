// Stand-in for the google_mobile_ads Flutter plugin: io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin.
package io.flutter.plugins.googlemobileads;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Attaching does nothing here; the real plugin sets up its method channel and ad view factory.
 */
public class GoogleMobileAdsPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {}

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {}

    /** No native ad factory is ever registered here, so there is none to remove: answers null. */
    public static Object unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        return null;
    }
}
