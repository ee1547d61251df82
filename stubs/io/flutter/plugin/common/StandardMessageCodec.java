// Stand-in for the Flutter embedding: io.flutter.plugin.common.StandardMessageCodec.
package io.flutter.plugin.common;

/**
 * Encodes and decodes nothing here.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
