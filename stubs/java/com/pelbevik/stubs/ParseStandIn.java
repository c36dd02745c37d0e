// Stand-in for the Parse push server, which cannot be had: a small working replacement on
// 127.0.0.1, over the JDK's HTTP server and Gson, for the two calls the Parse SDK makes for
// ParseUtil's device token calls. POST classes/_Installation keeps the installation and issues its
// objectId; PUT classes/_Installation/<objectId> sets the fields it is sent and adds the channels
// of an AddUnique operation. It sends no push.
package com.pelbevik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseStandIn {

    private static final String INSTALLATIONS = "/classes/_Installation";
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** The installations saved, by objectId. */
    private final Map<String, JsonObject> mInstallations = new HashMap<>();
    private final Gson mGson = new Gson();
    private HttpServer mServer;

    /** Starts on a free port of 127.0.0.1; the caller gives {@link #url()} to Parse as its server. */
    public static ParseStandIn start() throws IOException {
        ParseStandIn parse = new ParseStandIn();
        parse.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        parse.mServer.createContext("/", parse::handle);
        parse.mServer.start();
        return parse;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The installation saved under that objectId, null when none. */
    public synchronized JsonObject installation(String objectId) {
        return mInstallations.get(objectId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JsonElement json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject body = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        String objectId = path.startsWith(INSTALLATIONS + "/") ? path.substring(INSTALLATIONS.length() + 1) : null;
        String now = DATE.format(Instant.now());
        JsonObject answer = new JsonObject();
        synchronized (this) {
            if ("POST".equals(method) && path.equals(INSTALLATIONS)) {
                String newId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                JsonObject installation = new JsonObject();
                update(installation, body);
                mInstallations.put(newId, installation);
                answer.addProperty("objectId", newId);
                answer.addProperty("createdAt", now);
                respond(exchange, 201, answer);
            } else if ("PUT".equals(method) && mInstallations.containsKey(objectId)) {
                update(mInstallations.get(objectId), body);
                answer.addProperty("updatedAt", now);
                respond(exchange, 200, answer);
            } else {
                answer.addProperty("code", 101);
                answer.addProperty("error", "object not found for " + method + " " + path);
                respond(exchange, 404, answer);
            }
        }
    }

    /** Sets each field of the body, or adds the objects of an AddUnique operation that are not there yet. */
    private static void update(JsonObject installation, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonObject() && value.getAsJsonObject().has("__op")
                    && "AddUnique".equals(value.getAsJsonObject().get("__op").getAsString())) {
                JsonArray list = installation.has(field.getKey()) ? installation.getAsJsonArray(field.getKey()) : new JsonArray();
                for (JsonElement object : value.getAsJsonObject().getAsJsonArray("objects")) {
                    if (!list.contains(object)) {
                        list.add(object);
                    }
                }
                installation.add(field.getKey(), list);
            } else {
                installation.add(field.getKey(), value);
            }
        }
    }

    private void respond(HttpExchange exchange, int status, JsonObject json) throws IOException {
        BackendStandIn.send(exchange, status, "application/json", mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
