// Stand-in for the Flutter embedding: io.flutter.plugin.common.MethodChannel.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Null removes the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /**
     * Recorded for the Dart side (BinaryMessenger.sentToDart). Dart answers no call here, so a given
     * callback gets notImplemented(), on the main looper as a reply from Dart would arrive.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.recordSentToDart(name, method, arguments);
        if (callback != null) {
            Looper main = Looper.getMainLooper();
            if (main != null) {
                new Handler(main).post(callback::notImplemented);
            } else {
                // Without a main looper, the callback runs at once on the caller's thread, before
                // invokeMethod returns.
                callback.notImplemented();
            }
        }
    }
}
