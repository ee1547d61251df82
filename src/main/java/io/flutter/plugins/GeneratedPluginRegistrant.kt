/*
 * Adds one WeePermissionPlugin and one CollapsibleBannerPlugin to the engine, in that order.
 */
package io.flutter.plugins

import collapsible.banner.CollapsibleBannerPlugin
import download.WeePermissionPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Adds the app's own plugins to the engine. The embedding's FlutterActivity runs registerWith from
 * configureFlutterEngine.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(WeePermissionPlugin())
        flutterEngine.plugins.add(CollapsibleBannerPlugin())
    }
}
