// Stand-in for the CRM push API behind https://api.example/api/push/*.php (a server that cannot be
// had here). It keeps devices (X-Device-Key -> generation), their conversations and messages, and
// answers sync, read, reply and token from them; errors come as {"error":{"message":...}}.
// It serves HTTPS on 127.0.0.1:443 with the certificate that the build makes (target/api-example.p12);
// a hosts setting points api.example at this machine and trust() makes this process trust the certificate.
package crmapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmApiServer {
    public static final class Message {
        public final long id;
        public final String body;
        public final long time;
        public boolean read;

        Message(long id, String body, long time) {
            this.id = id;
            this.body = body;
            this.time = time;
        }
    }

    public static final class Conversation {
        public final long id;
        public final String name;
        public boolean canReply = true;
        /** The status a reply gets: "sent", "queued" or "failed" (with replyError). */
        public String replyStatus = "sent";
        public String replyError;
        public final List<Message> messages = new ArrayList<>();

        Conversation(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Device {
        public final String generation;
        public String token;
        public boolean enabled;
        public final Map<Long, Conversation> conversations = new LinkedHashMap<>();
        public final List<JSONObject> replies = new ArrayList<>();

        Device(String generation) {
            this.generation = generation;
        }
    }

    private static CrmApiServer running;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final SSLContext serverContext;
    private final KeyStore certificate;
    private long nextMessageId = 1;
    /** When not 0, every request is answered with this status (an outage or a rate limit). */
    public volatile int outage;

    private CrmApiServer(String keyStorePath, char[] password) throws Exception {
        certificate = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStorePath)) {
            certificate.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificate, password);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/api/push/", this::handle);
        server.start();
    }

    /** Starts the server once for this process (later calls give the running one) and trusts it. */
    public static synchronized CrmApiServer start(String keyStorePath, char[] password) throws Exception {
        if (running == null) {
            running = new CrmApiServer(keyStorePath, password);
        }
        running.trust();
        return running;
    }

    /** Makes this process's HTTPS connections trust the server's certificate. */
    public void trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(certificate);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    public synchronized Device addDevice(String deviceKey, String generation) {
        Device device = new Device(generation);
        devices.put(deviceKey, device);
        return device;
    }

    /** Stores an unread client message in a conversation (made on first use); returns its id. */
    public synchronized long addMessage(String deviceKey, long conversationId, String name, String body, long time) {
        Conversation conversation = devices.get(deviceKey).conversations.computeIfAbsent(conversationId, id -> new Conversation(id, name));
        Message message = new Message(nextMessageId++, body, time);
        conversation.messages.add(message);
        return message.id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String endpoint = exchange.getRequestURI().getPath().replaceFirst("^/api/push/", "");
            boolean post = "POST".equals(exchange.getRequestMethod());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                Device device = devices.get(exchange.getRequestHeaders().getFirst("X-Device-Key"));
                if (outage != 0) {
                    throw new ApiError(outage, "Service unavailable");
                } else if (device == null) {
                    throw new ApiError(401, "Unknown device");
                } else if (endpoint.equals("sync.php") && !post) {
                    answer = sync(device);
                } else if (post && endpoint.equals("read.php")) {
                    answer = read(device, new JSONObject(text));
                } else if (post && endpoint.equals("reply.php")) {
                    answer = reply(device, new JSONObject(text));
                } else if (post && endpoint.equals("token.php")) {
                    JSONObject body = new JSONObject(text);
                    device.token = body.getString("fcm_token");
                    device.enabled = body.getBoolean("enabled");
                    answer = new JSONObject().put("ok", true);
                } else {
                    throw new ApiError(404, "Unknown endpoint");
                }
            }
        } catch (ApiError error) {
            status = error.status;
            answer = errorBody(error.getMessage());
        } catch (JSONException error) {
            status = 400;
            answer = errorBody("Bad request: " + error.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The conversations with unread messages, each with its unread messages. */
    private JSONObject sync(Device device) throws JSONException {
        JSONArray conversations = new JSONArray();
        for (Conversation conversation : device.conversations.values()) {
            JSONArray messages = new JSONArray();
            long lastId = 0;
            for (Message message : conversation.messages) {
                if (!message.read) {
                    messages.put(new JSONObject().put("body", message.body).put("time", message.time));
                    lastId = Math.max(lastId, message.id);
                }
            }
            if (messages.length() > 0) {
                conversations.put(new JSONObject().put("id", conversation.id).put("last_id", lastId).put("name", conversation.name)
                        .put("count", messages.length()).put("can_reply", conversation.canReply).put("messages", messages));
            }
        }
        return new JSONObject().put("generation", device.generation).put("conversations", conversations);
    }

    private JSONObject read(Device device, JSONObject body) throws JSONException, ApiError {
        long through = body.getLong("last_message_id");
        for (Message message : conversation(device, body).messages) {
            if (message.id <= through) {
                message.read = true;
            }
        }
        return new JSONObject().put("ok", true);
    }

    private JSONObject reply(Device device, JSONObject body) throws JSONException, ApiError {
        Conversation conversation = conversation(device, body);
        if (!conversation.canReply || body.optString("body").isBlank()) {
            throw new ApiError(422, "Ответ в этот чат сейчас невозможен.");
        }
        device.replies.add(body);
        JSONObject message = new JSONObject().put("client_request_id", body.optString("client_request_id")).put("status", conversation.replyStatus);
        if (conversation.replyError != null) {
            message.put("error_message", conversation.replyError);
        }
        return new JSONObject().put("message", message);
    }

    private static Conversation conversation(Device device, JSONObject body) throws JSONException, ApiError {
        Conversation conversation = device.conversations.get(body.getLong("conversation_id"));
        if (conversation == null) {
            throw new ApiError(404, "Unknown conversation");
        }
        return conversation;
    }

    private static JSONObject errorBody(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
