// Stand-in for Flutter's MethodChannel. Calls travel over the BinaryMessenger as a JSON envelope:
// a call is {"method": name, "args": arguments}; a reply is [value] on success,
// [code, message, details] on error, and empty when the method is not implemented.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flutter's MethodChannel takes a codec and defaults to StandardMethodCodec's binary encoding,
 * whereas this stub always uses JSON text and has no codec argument.
 */
public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                JSONObject call = new JSONObject(text(message));
                handler.onMethodCall(new MethodCall(call.getString("method"), fromJson(call.opt("args"))), new Reply(reply));
            } catch (JSONException | RuntimeException error) {
                // The error details here are always null, whereas Flutter's handler sends the
                // exception's stack trace as details.
                reply.reply(encode(new JSONArray().put("error").put(String.valueOf(error.getMessage())).put(JSONObject.NULL)));
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        JSONObject call = new JSONObject();
        try {
            call.put("method", method).put("args", JSONObject.wrap(arguments));
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        messenger.send(name, encode(call), callback == null ? null : reply -> {
            try {
                String text = text(reply);
                if (text.isEmpty()) {
                    callback.notImplemented();
                    return;
                }
                JSONArray envelope = new JSONArray(text);
                if (envelope.length() == 1) {
                    callback.success(fromJson(envelope.get(0)));
                } else {
                    callback.error(envelope.getString(0), envelope.optString(1, null), fromJson(envelope.opt(2)));
                }
            } catch (JSONException error) {
                callback.error("error", error.getMessage(), null);
            }
        });
    }

    /** The reply handed to the call handler; each answer becomes one envelope. */
    private static final class Reply implements Result {
        private final BinaryMessenger.BinaryReply reply;

        Reply(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        @Override
        public void success(Object result) {
            reply.reply(encode(new JSONArray().put(JSONObject.wrap(result))));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(encode(new JSONArray().put(errorCode).put(errorMessage == null ? JSONObject.NULL : errorMessage).put(errorDetails == null ? JSONObject.NULL : JSONObject.wrap(errorDetails))));
        }

        @Override
        public void notImplemented() {
            reply.reply(null);
        }
    }

    public static ByteBuffer encode(Object json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    /** A buffer's text: up to its position when it was written and not flipped, else what remains. */
    public static String text(ByteBuffer buffer) {
        if (buffer == null) {
            return "";
        }
        ByteBuffer copy = buffer.duplicate();
        if (copy.position() != 0) {
            copy.flip();
        }
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** JSON values as the Java values a Flutter codec gives: Map, List, String, Number, Boolean or null. */
    public static Object fromJson(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                list.add(fromJson(array.get(index)));
            }
            return list;
        }
        return value;
    }
}
