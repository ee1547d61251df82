// Stand-in for the Flutter embedding: io.flutter.plugin.platform.PlatformViewRegistry.
// Also plays the Dart side: createPlatformView makes a view of a registered type.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, where the real registry is an interface.
 */
public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private int nextViewId = 0;

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    /** False, and nothing changes, when a factory of that type is registered already. */
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    // ---- the Dart side ----

    public synchronized boolean hasViewFactory(String viewType) {
        return factories.containsKey(viewType);
    }

    /**
     * Calls the factory's create with the engine's context and a new view id. The creation
     * arguments reach it only when the factory has a codec for them, as with the host.
     */
    public PlatformView createPlatformView(String viewType, Object creationArgs) {
        PlatformViewFactory factory;
        int viewId;
        synchronized (this) {
            factory = factories.get(viewType);
            if (factory == null) {
                throw new IllegalStateException("No view factory registered for type " + viewType);
            }
            // Ids count up from 0 here; with the host, Dart picks the id.
            viewId = nextViewId++;
        }
        Object args = factory.getCreateArgsCodec() != null ? creationArgs : null;
        return factory.create(context, viewId, args);
    }
}
