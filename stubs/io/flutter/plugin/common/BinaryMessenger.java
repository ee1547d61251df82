// Stand-in for the Flutter embedding: io.flutter.plugin.common.BinaryMessenger.
// Here a concrete class: it routes the native channels by name and, as Dart never runs here,
// plays the Dart side for a test or the start example (callFromDart, listenFromDart,
// cancelFromDart, sentToDart). Values pass as plain Java values.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the real interface, nothing is encoded or sent: handlers sit in maps by channel name, and
 * the Dart-side methods call them directly on the caller's thread rather than on the platform
 * thread.
 */
public class BinaryMessenger {
    private static final String TAG = "BinaryMessenger";

    /**
     * What the native side answered to a call from Dart, or an error sent on an event channel.
     * kind: "success", "error", "notImplemented", or null while not answered (yet).
     * value: the success value, or the error's details.
     */
    public static class Reply {
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;

        private synchronized void answer(String kind, Object value, String errorCode, String errorMessage) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.kind = kind;
        }

        @Override
        public String toString() {
            if ("error".equals(kind)) {
                return "error(" + errorCode + ", " + errorMessage + ", " + value + ")";
            }
            return kind + (value != null ? "(" + value + ")" : "");
        }
    }

    /** One call the native side invoked on a MethodChannel. */
    public static class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + "." + method + "(" + arguments + ")";
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, Sink> activeSinks = new ConcurrentHashMap<>();
    private final List<Message> sent = new CopyOnWriteArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    void recordSentToDart(String channel, String method, Object arguments) {
        sent.add(new Message(channel, method, arguments));
    }

    // ---- the Dart side ----

    /** A method handler or a stream handler is set on that channel. */
    public boolean hasHandler(String channel) {
        return methodHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /**
     * Calls the channel's MethodCallHandler synchronously. The reply fills in whenever the handler
     * answers its Result, even later from another thread. No handler: "notImplemented". A handler
     * that throws before answering gives an "error" (code "error"), as the host tells Dart.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        final Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.answer("notImplemented", null, null, null);
            return reply;
        }
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply.answer("success", value, null, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.answer("error", errorDetails, errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.answer("notImplemented", null, null, null);
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in the handler of " + channel + "." + method, e);
            synchronized (reply) {
                if (reply.kind == null) {
                    reply.answer("error", Log.getStackTraceString(e), "error", e.getMessage());
                }
            }
        }
        return reply;
    }

    /**
     * Calls the channel's StreamHandler.onListen. The returned list is live and thread-safe; the
     * sink appends success values as they are, an error as a Reply of kind "error", and
     * endOfStream as the String "endOfStream". Events after endOfStream or cancel are dropped.
     */
    public List<Object> listenFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        Sink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.active = false;
            handler.onCancel(null);
        }
        Sink sink = new Sink();
        activeSinks.put(channel, sink);
        // Unlike the host, an exception thrown by onListen is not turned into an error reply; it
        // reaches the caller, and the new sink stays registered for the channel.
        handler.onListen(arguments, sink);
        return sink.events;
    }

    /** Calls the channel's StreamHandler.onCancel; the sink it was given stops delivering. */
    public void cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        Sink sink = activeSinks.remove(channel);
        if (sink != null) {
            sink.active = false;
        }
        // The host calls onCancel only when a stream is active and otherwise replies with an
        // error; this always calls onCancel.
        handler.onCancel(arguments);
    }

    /** A snapshot, in order, of every call the native side invoked on any MethodChannel. */
    public List<Message> sentToDart() {
        return new ArrayList<>(sent);
    }

    public void clearSentToDart() {
        sent.clear();
    }

    /**
     * Unlike the host's sink, events go into a list the caller reads rather than to Dart, and any
     * thread may call it.
     */
    private static final class Sink implements EventChannel.EventSink {
        final List<Object> events = new CopyOnWriteArrayList<>();
        volatile boolean active = true;

        @Override
        public synchronized void success(Object event) {
            if (active) {
                events.add(event);
            }
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            if (active) {
                Reply reply = new Reply();
                reply.answer("error", errorDetails, errorCode, errorMessage);
                events.add(reply);
            }
        }

        @Override
        public synchronized void endOfStream() {
            if (active) {
                active = false;
                events.add("endOfStream");
            }
        }
    }
}
