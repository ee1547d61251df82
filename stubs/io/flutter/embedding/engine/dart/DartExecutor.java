// Stand-in for the Flutter embedding: io.flutter.embedding.engine.dart.DartExecutor.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Only holds the messenger; the real executor runs Dart and is itself the messenger.
 */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger;

    public DartExecutor(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
