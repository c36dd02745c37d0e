// Stand-in for the app's REST server, which cannot be had: a small working replacement on
// 127.0.0.1, over the JDK's HTTP server and Gson, serving the calls of common/rest/service from
// the mailboxes, parcels and couriers of stubs/backend/data.json. It answers in the envelopes the
// response classes read: {"status":"success","response":{"result":...}}, "fail" with
// error.error_message, HTTP 401 for bad credentials and 403 for an unknown mailbox.
package com.pelbevik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevik.android.common.conf.PelbeVikConf;
import com.pelbevik.proto.LogProtos;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

    private static final String DATA_DIR = "stubs/backend";
    private static final Pattern MAILBOX_PATH = Pattern.compile("^/v1/Api\\.Mailboxes\\.svc/mailboxes/([^/]+)/(.+)$");

    /** A mailbox: its parcels waiting for pickup and what the server has recorded for it. */
    public static class Mailbox {
        public final List<JsonObject> parcels = new ArrayList<>();
        public final List<String> codes = new ArrayList<>();
        public final List<String> deliveries = new ArrayList<>();
        public final List<String> declaredMissing = new ArrayList<>();
        public final List<String> pickedUp = new ArrayList<>();
        /** Uploaded logs: id to Base64 body, and id to source. */
        public final TreeMap<Integer, String> logs = new TreeMap<>();
        public final Map<Integer, String> logSources = new HashMap<>();
        /** The tags its box should let in, and the hash of the box's tag table last posted. */
        public JsonArray tags = new JsonArray();
        public String tagHash;
    }

    /** A reported problem and its photo (Base64), null until one is uploaded. */
    public static class Problem {
        public String mailboxId;
        public String description;
        public String photo;
    }

    public final Map<String, Mailbox> mailboxes = new HashMap<>();
    public final List<Problem> problems = new ArrayList<>();
    private final Map<String, String> mCouriers = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Random mRandom = new Random();
    private final Gson mGson = new Gson();
    private HttpServer mServer;

    /**
     * Starts on a free port of 127.0.0.1 and points the app at it through the web-service setting.
     */
    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.load();
        backend.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.mServer.createContext("/", backend::handle);
        backend.mServer.start();
        System.setProperty(PelbeVikConf.WS.base_url_property, backend.url());
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty(PelbeVikConf.WS.base_url_property);
    }

    /** The last SMS code sent to that phone number, null when none is pending. */
    public synchronized String smsSentTo(String phoneNumber) {
        return mSmsCodes.get(phoneNumber);
    }

    /** The last receive code issued for that mailbox, the only one its box accepts. */
    public synchronized String currentCode(String mailboxId) {
        List<String> codes = mailboxes.get(mailboxId).codes;
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** The token registered for that phone number, null when none. */
    public synchronized String tokenOf(String phoneNumber) {
        return mTokens.get(phoneNumber);
    }

    private void load() throws IOException {
        String json = new String(Files.readAllBytes(new File(DATA_DIR, "data.json").toPath()), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement courier : data.getAsJsonArray("couriers")) {
            JsonObject c = courier.getAsJsonObject();
            mCouriers.put(c.get("login").getAsString(), c.get("password").getAsString());
        }
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("mailboxes").entrySet()) {
            Mailbox mailbox = new Mailbox();
            for (JsonElement parcel : entry.getValue().getAsJsonObject().getAsJsonArray("parcels")) {
                mailbox.parcels.add(parcel.getAsJsonObject());
            }
            if (entry.getValue().getAsJsonObject().has("tags")) {
                mailbox.tags = entry.getValue().getAsJsonObject().getAsJsonArray("tags");
            }
            mailboxes.put(entry.getKey(), mailbox);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                body = json.isJsonObject() ? json.getAsJsonObject() : null;
            }
            synchronized (this) {
                if (path.equals("/v1/Api.Users.svc/register")) {
                    respond(exchange, 200, register(body));
                } else if (!isAuthorized(exchange)) {
                    respond(exchange, 401, fail("Authentication failed"));
                } else if (path.startsWith("/photos/")) {
                    File photo = new File(DATA_DIR, new File(path).getName());
                    if (photo.isFile()) {
                        send(exchange, 200, "image/png", Files.readAllBytes(photo.toPath()));
                    } else {
                        respond(exchange, 404, fail("No such photo"));
                    }
                } else {
                    Matcher m = MAILBOX_PATH.matcher(path);
                    Mailbox mailbox = m.matches() ? mailboxes.get(m.group(1)) : null;
                    if (mailbox == null) {
                        respond(exchange, m.matches() ? 403 : 404, fail("Unknown mailbox"));
                    } else {
                        respond(exchange, 200, mailbox(m.group(1), mailbox, m.group(2), query, body));
                    }
                }
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, fail(e.toString()));
        }
    }

    private JsonObject mailbox(String id, Mailbox mailbox, String call, Map<String, String> query, JsonObject body) {
        switch (call) {
            case "receivecode": {
                String code = String.valueOf(100000 + mRandom.nextInt(900000));
                mailbox.codes.add(code);
                JsonObject result = new JsonObject();
                result.addProperty("mailbox_id", id);
                result.addProperty("timestamp", (int) (System.currentTimeMillis() / 1000));
                result.addProperty("last_log_id", mailbox.logs.isEmpty() ? null : mailbox.logs.lastKey());
                result.addProperty("code", code);
                result.addProperty("is_consumed", false);
                result.addProperty("updatetags", false);
                JsonObject envelope = success(result);
                envelope.getAsJsonObject("response").addProperty("request", "receivecode");
                return envelope;
            }
            case "delivery":
                if (mailbox.codes.isEmpty()) {
                    return fail("No code was requested for this mailbox");
                }
                mailbox.deliveries.add(mailbox.codes.get(mailbox.codes.size() - 1));
                return success(new JsonPrimitive(0));
            case "problems/new": {
                Problem problem = new Problem();
                problem.mailboxId = id;
                problem.description = body.get("Description").getAsString();
                problems.add(problem);
                return success(new JsonPrimitive(problems.size()));
            }
            case "problems/photo/add": {
                int problemId = Integer.parseInt(query.get("problemid"));
                if (problemId < 1 || problemId > problems.size()) {
                    return fail("Unknown problem");
                }
                if (body.has("value") && !body.get("value").isJsonNull()) {
                    problems.get(problemId - 1).photo = body.get("value").getAsString();
                }
                return success(new JsonPrimitive(0));
            }
            case "pickup/list": {
                JsonArray list = new JsonArray();
                for (JsonObject parcel : mailbox.parcels) {
                    JsonObject copy = parcel.deepCopy();
                    if (copy.has("Photo")) {
                        copy.addProperty("Photo", url() + copy.get("Photo").getAsString());
                    }
                    list.add(copy);
                }
                return success(list);
            }
            case "pickup/forget":
            case "pickup/validate": {
                List<JsonObject> parcels = new ArrayList<>();
                for (String scanId : query.get("scanid").split("\\|")) {
                    JsonObject parcel = null;
                    for (JsonObject p : mailbox.parcels) {
                        if (p.get("Scan").getAsString().equals(scanId)) {
                            parcel = p;
                        }
                    }
                    if (parcel == null) {
                        return fail("Unknown parcel " + scanId);
                    }
                    parcels.add(parcel);
                }
                for (JsonObject parcel : parcels) {
                    mailbox.parcels.remove(parcel);
                    (call.equals("pickup/forget") ? mailbox.declaredMissing : mailbox.pickedUp).add(parcel.get("Scan").getAsString());
                }
                return success(new JsonPrimitive(0));
            }
            case "tags/update":
                return success(mailbox.tags);
            case "tags/hash":
                mailbox.tagHash = body.get("value").getAsString();
                return success(new JsonPrimitive(mailbox.tagHash));
            case "logs/last_inserted_id":
                return success(new JsonPrimitive(mailbox.logs.isEmpty() ? 0 : mailbox.logs.lastKey()));
            case "logs/add": {
                TreeMap<Integer, String> logs = new TreeMap<>();
                for (JsonElement log : body.getAsJsonArray("logs")) {
                    try {
                        byte[] bytes = Base64.getMimeDecoder().decode(log.getAsString());
                        logs.put(LogProtos.PelbeVikLog.parseFrom(bytes).getId(), log.getAsString());
                    } catch (InvalidProtocolBufferException e) {
                        return fail("Invalid log");
                    }
                }
                mailbox.logs.putAll(logs);
                for (Integer logId : logs.keySet()) {
                    mailbox.logSources.put(logId, body.get("source").getAsString());
                }
                return success(new JsonPrimitive(0));
            }
            default:
                return fail("Unknown call " + call);
        }
    }

    /**
     * Without an SMS code: sends one to a valid phone number (the log stands in for the SMS) and
     * answers "0", "1" for an invalid number. With one: the token, for the code sent only.
     */
    private JsonObject register(JsonObject body) {
        String phone = body.get("PhoneNumber").getAsString();
        JsonElement smsCode = body.get("SMSCode");
        if (smsCode == null || smsCode.isJsonNull()) {
            if (!phone.matches("\\+?\\d{8,15}")) {
                return success(new JsonPrimitive("1"));
            }
            String code = String.valueOf(1000 + mRandom.nextInt(9000));
            mSmsCodes.put(phone, code);
            System.out.println("[backend stand-in] SMS to " + phone + ": your code is " + code);
            return success(new JsonPrimitive("0"));
        }
        if (!smsCode.getAsString().equals(mSmsCodes.get(phone))) {
            return fail("Wrong SMS code");
        }
        mSmsCodes.remove(phone);
        String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mTokens.put(phone, token);
        return success(new JsonPrimitive(token));
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon > 0 && credentials.substring(colon + 1).equals(mCouriers.get(credentials.substring(0, colon)));
    }

    private static JsonObject success(JsonElement result) {
        JsonObject response = new JsonObject();
        response.add("result", result);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "success");
        envelope.add("response", response);
        return envelope;
    }

    private static JsonObject fail(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "fail");
        envelope.add("error", error);
        return envelope;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return result;
    }

    private void respond(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json", mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
