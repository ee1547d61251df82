// Stand-in for the Flutter embedding: io.flutter.plugin.platform.PlatformViewsController.
package io.flutter.plugin.platform;

import android.content.Context;

public class PlatformViewsController {
    private final PlatformViewRegistry registry;

    /**
     * Takes the context here; the real constructor takes none.
     */
    public PlatformViewsController(Context context) {
        registry = new PlatformViewRegistry(context);
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
