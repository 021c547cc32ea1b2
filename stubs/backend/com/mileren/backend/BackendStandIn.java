// Stand-in for the SDK's backend server, which we cannot run here. It checks the iPawn
// HMAC-SHA1 signature on every JSON POST, issues and remembers session and autologin tokens,
// logs users in by msisdn and pin, accepts event batches and crash reports, can simulate
// outages, and prints and keeps every request so tests can inspect what the SDK sent.
package com.mileren.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStandIn {

    private static final Pattern FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Set<String> LOGINS = Set.of("/login/oauth", "/login/custom", "/login/external");

    private record Answer(int status, JSONObject json) { }

    private final int port;
    private final String applicationId;
    private final String secret;
    private final Map<String, String> subscribers;
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> autologinTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private volatile int outage = 0;
    private HttpServer server;
    private ExecutorService executor;

    public BackendStandIn(int port, String applicationId, String secret, Map<String, String> subscribers) {
        this.port = port;
        this.applicationId = applicationId;
        this.secret = secret;
        this.subscribers = Map.copyOf(subscribers);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public void setOutage(int status) {
        outage = status;
    }

    public synchronized List<String> bodies(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    public synchronized int lastStatus(String path) {
        return statuses.getOrDefault(path, 0);
    }

    public synchronized String await(String path, int count, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (received.getOrDefault(path, List.of()).size() < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return received.get(path).get(count - 1);
    }

    // The status is stored together with the body, so a test that awaited a request can read it.
    private synchronized void record(String path, String body, int status) {
        System.out.println("backend " + path + " " + body);
        received.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
        statuses.put(path, status);
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        if (path.equals("/crash")) {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!pair.isEmpty()) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            body = new JSONObject(form).toString();
            answer = new Answer(200, new JSONObject());
        } else if (outage != 0) {
            answer = error(outage, "outage");
        } else if (!signedCorrectly(exchange, path, body)) {
            answer = error(401, "invalid_signature");
        } else {
            try {
                answer = route(path, body);
            } catch (JSONException e) {
                answer = error(400, "bad_request");
            }
        }
        record(path, body, answer.status());
        // 205 Reset Content carries no body.
        byte[] bytes = answer.status() == 205 ? new byte[0] : answer.json().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String path, String body) throws JSONException {
        if (path.equals("/events/track/bulk")) {
            JSONArray events = new JSONArray(body);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                String token = event == null || event.isNull("user_token") ? "" : event.optString("user_token");
                if (!token.isEmpty() && !sessionTokens.contains(token)) {
                    return new Answer(205, new JSONObject());
                }
            }
            return new Answer(200, new JSONObject());
        } else if (LOGINS.contains(path)) {
            return newTokens();
        } else if (path.equals("/login/autologin")) {
            boolean known = autologinTokens.contains(new JSONObject(body).optString("autologin_token"));
            return known ? newTokens() : error(401, "expired");
        } else if (path.equals("/login/msisdn/pin") || path.equals("/login/msisdn/url")) {
            JSONObject request = new JSONObject(body);
            String pin = subscribers.get(request.optString("msisdn"));
            if (pin == null) {
                return error(401, "USER_NOT_SUBSCRIBED");
            }
            boolean wrongPin = path.endsWith("/pin") && !pin.equals(request.optString("pin"));
            return wrongPin ? error(401, "wrong_pin") : newTokens();
        } else if (path.equals("/push/register")) {
            return new Answer(200, new JSONObject());
        }
        return error(404, "not_found");
    }

    private boolean signedCorrectly(HttpExchange exchange, String path, String body) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (header == null || !header.startsWith("iPawn ") || host == null) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(header);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        String signature = fields.get("signature");
        if (!applicationId.equals(fields.get("application_id")) || signature == null || !fields.containsKey("timestamp")) {
            return false;
        }
        host = host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
        String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
        String plain = host + path + "|POST|" + body + "|" + query + "|" + fields.get("timestamp");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = String.format("%040x", new BigInteger(1, mac.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
            return MessageDigest.isEqual(expected.getBytes(), signature.getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer newTokens() {
        String session = UUID.randomUUID().toString().replace("-", "");
        String autologin = UUID.randomUUID().toString().replace("-", "");
        sessionTokens.add(session);
        autologinTokens.add(autologin);
        return new Answer(200, new JSONObject(Map.of("session_token", session, "autologin_token", autologin)));
    }

    private static Answer error(int status, String code) {
        return new Answer(status, new JSONObject(Map.of("code", code)));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> subscribers = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] parts = args[i].split(":", 2);
            subscribers.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        new BackendStandIn(Integer.parseInt(args[0]), args[1], args[2], subscribers).start();
        System.out.println("backend listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
