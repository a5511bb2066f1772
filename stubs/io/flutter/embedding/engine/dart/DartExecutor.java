// Stand-in for Flutter's DartExecutor, the engine's BinaryMessenger: it keeps each channel's
// handler by name and routes a message sent on a channel to it (there is no Dart side).
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

    @Override
    public void send(String channel, Object message, Object reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
