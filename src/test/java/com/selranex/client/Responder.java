package com.selranex.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The tests' own HTTPS responder on 127.0.0.1:443, reached through the same hosts file and trust
 * store as the replacement server. Each test sets the reply of the endpoints it needs, by the
 * file name of the path ("return.php"); it records every form it receives. It also speaks enough
 * of PubNub for the app: subscribe answers the messages a test pushes, publish is recorded.
 */
public class Responder {

    /** A reply that fails as a network error does (HTTP 500, which Volley does not retry). */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    /** A reply that never comes: the connection closes unanswered, as when the device is offline. */
    public static final String OFFLINE = "OFFLINE";

    private static Responder instance;

    private final Map<String, Function<Map<String, String>, String>> replies = new ConcurrentHashMap<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> published = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> pushed = new ArrayList<>();
    private final List<String> polled = Collections.synchronizedList(new ArrayList<>());
    private long timetoken = 17000000000000000L;

    public static synchronized Responder get() throws Exception {
        if (instance == null) instance = new Responder();
        return instance;
    }

    private Responder() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Forgets the replies, the forms received and the PubNub traffic of the test before. */
    public void reset() {
        replies.clear();
        received.clear();
        published.clear();
        polled.clear();
        synchronized (pushed) {
            pushed.clear();
        }
    }

    public Responder reply(String file, String json) {
        return reply(file, params -> json);
    }

    public Responder reply(String file, Function<Map<String, String>, String> reply) {
        replies.put(file, reply);
        return this;
    }

    /** The forms received for that file, each with its "path". */
    public List<Map<String, String>> received(String file) {
        List<Map<String, String>> forms = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> form : received) if (form.get("path").endsWith("/" + file)) forms.add(form);
        }
        return forms;
    }

    /** The messages the app published, as {channel, message JSON}. */
    public List<String[]> published() {
        synchronized (published) {
            return new ArrayList<>(published);
        }
    }

    /** Whether the app is waiting for messages on that channel (a subscribe after the first). */
    public boolean polling(String channel) {
        return polled.contains(channel);
    }

    /** Makes a message arrive on a channel the app subscribes to. */
    public void push(String channel, String json) {
        synchronized (pushed) {
            pushed.add(new String[]{String.valueOf(next()), channel, json});
            pushed.notifyAll();
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body;
        int status = 200;
        if (path.startsWith("/v2/subscribe/")) {
            body = subscribe(path.split("/")[4], form(exchange.getRequestURI().getRawQuery()).get("tt"));
        } else if (path.startsWith("/publish/")) {
            String[] parts = path.split("/", 8);
            published.add(new String[]{URLDecoder.decode(parts[5], StandardCharsets.UTF_8), URLDecoder.decode(parts[7], StandardCharsets.UTF_8)});
            body = "[1,\"Sent\",\"" + next() + "\"]";
        } else if (path.startsWith("/v2/presence/")) {
            received.add(new HashMap<>(Map.of("path", path)));
            body = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
        } else if (path.startsWith("/time/")) {
            body = "[" + next() + "]";
        } else {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            form.put("path", path);
            received.add(form);
            Function<Map<String, String>, String> reply = replies.get(path.substring(path.lastIndexOf('/') + 1));
            body = reply == null ? NETWORK_ERROR : reply.apply(form);
            if (NETWORK_ERROR.equals(body)) status = 500;
            if (OFFLINE.equals(body)) {
                exchange.close();
                return;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized long next() {
        return ++timetoken;
    }

    /** The first call (tt=0) answers at once; later ones wait a little for a newer message. */
    private String subscribe(String channels, String since) {
        if ("0".equals(since)) return "{\"t\":{\"t\":\"" + next() + "\",\"r\":1},\"m\":[]}";
        List<String> wanted = List.of(URLDecoder.decode(channels, StandardCharsets.UTF_8).split(","));
        polled.addAll(wanted);
        StringBuilder messages = new StringBuilder();
        String token = since;
        synchronized (pushed) {
            long end = System.currentTimeMillis() + 500;
            while (messages.length() == 0 && System.currentTimeMillis() < end) {
                for (String[] message : pushed) {
                    if (Long.parseLong(message[0]) <= Long.parseLong(since) || !wanted.contains(message[1])) continue;
                    if (messages.length() > 0) messages.append(',');
                    messages.append("{\"a\":\"1\",\"f\":0,\"i\":\"server\",\"p\":{\"t\":\"").append(message[0])
                            .append("\",\"r\":1},\"k\":\"sub\",\"c\":\"").append(message[1]).append("\",\"b\":\"")
                            .append(message[1]).append("\",\"d\":").append(message[2]).append('}');
                    token = message[0];
                }
                if (messages.length() == 0) {
                    try {
                        pushed.wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return "{\"t\":{\"t\":\"" + token + "\",\"r\":1},\"m\":[" + messages + "]}";
    }
}
