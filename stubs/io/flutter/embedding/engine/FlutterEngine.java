// Stand-in for the Flutter embedding: io.flutter.embedding.engine.FlutterEngine.
// No Dart runs; the messenger plays the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Unlike the real engine, constructing this starts no native engine or Dart and registers no
 * generated plugins; it only builds its parts around one shared messenger.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final PlatformViewsController platformViewsController;
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        BinaryMessenger messenger = new BinaryMessenger();
        dartExecutor = new DartExecutor(messenger);
        platformViewsController = new PlatformViewsController(context);
        plugins = new PluginRegistry(context, messenger);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }
}
