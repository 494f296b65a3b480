// Stand-in for the Flutter engine's BinaryMessenger interface: sends binary messages to Dart and
// takes the handlers of Dart's messages, by channel name.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

import channels.BinaryReply;
import channels.MessageHandler;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, MessageHandler handler);
}
