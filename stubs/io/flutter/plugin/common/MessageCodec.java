// Stand-in for the Flutter embedding: io.flutter.plugin.common.MessageCodec.
// Values pass between the two sides as plain Java values here, so this is only a marker.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
