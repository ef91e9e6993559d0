/*
 * Stand-in for Flutter's BinaryMessenger: one end of an in-process link between the platform side
 * and whatever plays the Dart side. Messages are MethodCall objects and replies are
 * MethodChannel.Envelope objects, passed as they are (no codec).
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, Reply reply);

    void setMessageHandler(String channel, Handler handler);

    interface Handler {
        void onMessage(Object message, Reply reply);
    }

    interface Reply {
        void reply(Object reply);
    }
}
