// Stand-in for Flutter's BinaryMessenger. Messages are passed as objects (no codec): a channel's
// handler gets the message and the object it answers through.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, Object reply);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, Object reply);
    }
}
