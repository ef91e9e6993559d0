/* Stand-in for Flutter's StandardMessageCodec: the stand-in messenger passes objects as they are. */
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
