/*
 * A stand-in for the app's server, which cannot be had. It listens on 127.0.0.1, serves every path
 * of networking/Server.java (point the app at it with -Dpelrinix.server=<baseUrl()>), speaks the
 * app's protocol (plain JSON for register and the global vulnerabilities; otherwise the
 * protect-api-key header and SecureMessages bodies both ways) and computes every answer from what
 * the devices registered and uploaded, plus the data files in stubserver/.
 *
 * Run: StubServer <port>. Tests: StubServer.start(0), then baseUrl(), reset(), stop().
 */
package com.pelrinix.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All state is the devices map, which register fills under a random UUID api key; handle holds the
 * server's monitor for a whole request, as the accessors do. Register and the global
 * vulnerabilities answer plain JSON to anyone, and the global score does so only when no
 * protect-api-key header is sent. Any other request whose key is missing or unknown gets a plain
 * 401. Known devices go through route, which decrypts a non-empty body first; Failures from route
 * come back encrypted with their status, while any other error, answered 500, stays plain.
 */
public class StubServer {

    static class Device {
        final String apiKey;
        final PublicKey publicKey;
        final String manufacturer;
        final String model;
        String organizationId;
        String pushToken;
        /** The latest upload of each sensor key. */
        final Map<String, Artifact> artifacts = new HashMap<>();

        Device(String apiKey, PublicKey publicKey, String manufacturer, String model) {
            this.apiKey = apiKey;
            this.publicKey = publicKey;
            this.manufacturer = manufacturer;
            this.model = model;
        }
    }

    record Artifact(long receivedAt, JsonObject json) {
    }

    /** An answer other than 200. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final StubCrypto crypto = new StubCrypto();
    private final Reports reports = new Reports();
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]));
        System.out.println("Stub server listening on " + server.baseUrl());
    }

    /** Starts a server on 127.0.0.1; port 0 takes an ephemeral port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** For example http://127.0.0.1:8080/, the value of the pelrinix.server property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every device. */
    public synchronized void reset() {
        devices.clear();
    }

    /** The server's public key as register answers it. */
    public String serverKey() {
        return crypto.serverKey();
    }

    public synchronized List<String> apiKeys() {
        return new ArrayList<>(devices.keySet());
    }

    /** The decrypted, inflated artifact that the device last uploaded for the sensor, or null. */
    public synchronized JsonObject artifact(String apiKey, String sensorKey) {
        Device device = devices.get(apiKey);
        Artifact artifact = device == null ? null : device.artifacts.get(sensorKey);
        return artifact == null ? null : artifact.json().deepCopy();
    }

    public synchronized String pushToken(String apiKey) {
        Device device = devices.get(apiKey);
        return device == null ? null : device.pushToken;
    }

    /** The id (in organizations.json) of the organization the device is connected to, or null. */
    public synchronized String organization(String apiKey) {
        Device device = devices.get(apiKey);
        return device == null ? null : device.organizationId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String apiKey = exchange.getRequestHeaders().getFirst("protect-api-key");
        int status = 200;
        String type = "application/json";
        byte[] answer;
        synchronized (this) {
            Device device = apiKey == null ? null : devices.get(apiKey);
            try {
                if (path.equals("/protect/mobile/device/register")) {
                    answer = register(body).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/intel/global/vulnerabilities")) {
                    answer = reports.globalVulnerabilities(devices.values(), System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                } else if (device == null && apiKey == null && path.equals("/intel/global/risk/score/latest")) {
                    answer = reports.globalScore(devices.values()).toString().getBytes(StandardCharsets.UTF_8);
                } else if (device == null) {
                    throw new Failure(401, "unknown api key");
                } else {
                    JsonElement reply;
                    try {
                        reply = route(path, query(exchange.getRequestURI().getRawQuery()), device, body);
                    } catch (Failure failure) {
                        status = failure.status;
                        reply = error(failure.getMessage());
                    }
                    answer = crypto.encrypt(reply.toString().getBytes(StandardCharsets.UTF_8), device.publicKey, device.apiKey);
                    type = "application/octet-stream";
                }
            } catch (Failure failure) {
                status = failure.status;
                answer = error(failure.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                answer = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonObject register(byte[] body) throws Failure {
        Device device;
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            PublicKey publicKey = crypto.keyUtility.createECPublicKey(request.get("publicKey").getAsString());
            device = new Device(UUID.randomUUID().toString(), publicKey, request.get("manufacturer").getAsString(),
                    request.get("model").getAsString());
        } catch (Exception e) {
            throw new Failure(400, "bad registration: " + e);
        }
        devices.put(device.apiKey, device);
        JsonObject answer = new JsonObject();
        answer.addProperty("serverKey", crypto.serverKey());
        answer.addProperty("apiKey", device.apiKey);
        return answer;
    }

    private JsonElement route(String path, Map<String, String> query, Device device, byte[] body) throws Failure {
        long now = System.currentTimeMillis();
        if (path.equals("/intel/global/risk/score/latest")) {
            return reports.globalScore(devices.values());
        }
        byte[] plain = new byte[0];
        if (body.length > 0) {
            try {
                plain = crypto.decrypt(body, device.publicKey, device.apiKey);
            } catch (Exception e) {
                throw new Failure(400, "the body does not decrypt");
            }
        }
        if (path.equals("/protect/mobile/artifact/upload")) {
            return upload(device, plain, now);
        }
        JsonObject params = plain.length == 0 ? new JsonObject() : parse(new String(plain, StandardCharsets.UTF_8));
        String report = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "/protect/mobile/sensor/config":
                return reports.sensorConfig(device);
            case "/protect/mobile/report/security-tests":
                return reports.securityTests(device);
            case "/protect/mobile/report/security-score":
                return reports.securityScore(device);
            case "/protect/mobile/report/os-cves":
                return reports.cves(device);
            case "/protect/mobile/report/security-guide":
                return reports.securityGuide(device);
            case "/protect/mobile/report/stats":
                return reports.stats(device, now);
            case "/protect/mobile/report/country":
            case "/protect/mobile/report/organization":
            case "/protect/mobile/report/data-security":
            case "/protect/mobile/report/apps-installed":
                if (query.containsKey("id")) {
                    int days;
                    try {
                        days = Integer.parseInt(query.getOrDefault("days", "30"));
                    } catch (NumberFormatException e) {
                        throw new Failure(400, "bad days");
                    }
                    return reports.detailedReport(device, report, query.get("id"), days, now);
                }
                return reports.percentageReport(device, report, now);
            case "/mobile/profile/list":
                return reports.profiles(device);
            case "/mobile/profile/invitation":
                return reports.invitations(query.getOrDefault("email", ""));
            case "/mobile/profile/connect": {
                String organizationId = params.has("invitationId")
                        ? reports.organizationOfInvitation(params.get("invitationId").getAsString()) : null;
                if (organizationId == null) {
                    throw new Failure(404, "no such invitation");
                }
                device.organizationId = organizationId;
                return status("connected");
            }
            case "/mobile/profile/disconnect":
                device.organizationId = null;
                return status("disconnected");
            case "/protect/mobile/device/register/push-token":
                if (!params.has("token")) {
                    throw new Failure(400, "no token");
                }
                device.pushToken = params.get("token").getAsString();
                return status("ok");
            default:
                throw new Failure(404, "no such path: " + path);
        }
    }

    private JsonElement upload(Device device, byte[] compressed, long now) throws Failure {
        String text = compressed.length == 0 ? null : crypto.keyUtility.zlibDecompress(compressed);
        JsonObject artifact = text == null ? null : parse(text);
        if (artifact == null || !artifact.has("key")) {
            throw new Failure(400, "not an artifact");
        }
        device.artifacts.put(artifact.get("key").getAsString(), new Artifact(now, artifact));
        return status("ok");
    }

    private static JsonObject parse(String text) throws Failure {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            throw new Failure(400, "not a JSON object");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }
}
