/*
 * Each /api/ exchange goes through three steps: request decrypts it, answer builds the reply while
 * holding the server's lock, and the reply is encrypted back. A body without a readable param, or
 * a reply that fails to build as JSON, yields an empty 400. NEW_USER has to come first: it returns
 * the hid and key, and reuses the user whose non-empty uid matches. Any other ACT with an unknown
 * hid gets status 2. Test hooks such as vouch, putSetting and restoreCodeOf take the same lock, so
 * they read and change the state that replies are computed from.
 */
package server;

import com.movie.encryption.DataEncryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the app maker's API server (app/network/ApiClient's peer), which can't be had.
 * A JDK HttpServer on 127.0.0.1: each POST to /api/ carries the form field "param", the request
 * JSON encrypted with com.movie.encryption.DataEncryption under the app's "extra1" key; the
 * reply is the answer JSON ({"ACT", "status", para...}) encrypted the same way. Everything is
 * computed from the server's own state: users, free time, vaults, bookmarks with revisions,
 * purchases registered through BUY_KEY_RESULT_ANDROID (only receipts a test vouched for), restore
 * codes, para* settings, extractor patterns and prohibited domains. It also serves the help, terms,
 * privacy and Q&A pages under /pages/ that its settings point at. Start: main([port]) prints the
 * API URL; tests call start(port).
 */
public class ApiServer {

    static final String KEY = "EXTRA1_KEY_PLACEHOLDER";
    static final String PREMIUM = "com.security.magicalgate.premium";
    static final String AD_OFF = "com.security.magicalgate.hidead";

    static class User {
        int id;
        String hid, key, uid, model, version, pushToken, invitationId, restoreCode;
        long expiresAt;
        int invitations;
        final Set<Integer> bonusesUsed = new HashSet<>();
        final Set<String> vaults = new HashSet<>();
        Map<String, JSONObject> bookmarks = new LinkedHashMap<>();
        int bookmarkRevision;
        final List<JSONObject> downloads = new ArrayList<>();
    }

    static class Purchase {
        String hid, item;
    }

    private final HttpServer http;
    private final DataEncryption encryption = new DataEncryption();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Set<String> vouched = new HashSet<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final JSONObject patterns = new JSONObject();
    private final List<String> prohibited = new ArrayList<>();
    private boolean youtubeBlocked;
    private JSONObject guideApp;
    private String latestVersion;
    private final long freeTime = 3 * 86400;
    private int nextUserId = 1;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.createContext("/pages/", this::page);
        String pages = "http://127.0.0.1:" + http.getAddress().getPort() + "/pages/";
        settings.put("para11", 1);
        settings.put("para12", 86400);
        settings.put("para13", 1);
        settings.put("para14", 86400);
        settings.put("para15", 1);
        settings.put("para17", 600);
        settings.put("para31", 10);
        settings.put("para32", 86400);
        settings.put("para33", 1);
        settings.put("para34", 86400);
        settings.put("para35", pages + "help");
        settings.put("para36", pages + "privacy");
        settings.put("para43", 30000);
        settings.put("para45", 600);
        settings.put("para67", pages + "qa");
        settings.put("para68", pages + "terms");
        settings.put("para79", 1);
        settings.put("para81", 4);
        settings.put("para82", 32);
        settings.put("para87", "market://details?id=com.security.videovault");
        settings.put("para108", "-c copy");
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getApiUrl());
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A para value that GET_SETTING_INFO hands out to every user. */
    public synchronized void putSetting(String name, Object value) {
        settings.put(name, value);
    }

    /** The pattern values GET_PATTERN hands out for the extractor of this domain. */
    public synchronized void putPattern(String domain, Map<String, String> values) {
        try {
            patterns.put(domain, new JSONObject(values));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A regular expression of URLs that GET_PROHIBIT_DOMAIN forbids. */
    public synchronized void addProhibitedPattern(String regex) {
        prohibited.add(regex);
    }

    public synchronized void setYoutubeBlocked(boolean blocked) {
        youtubeBlocked = blocked;
    }

    /** The app advertised by GET_GUIDE_APP_INFO; its version is GET_SETTING_INFO's para27. */
    public synchronized void setGuideApp(String name, String description, String url, int version) {
        try {
            guideApp = new JSONObject().put("guide_app_name", name).put("guide_app_desc", description)
                    .put("guide_app_url", url).put("update_ver", version)
                    .put("guide_app_ok", "OK").put("guide_app_cancel", "Cancel");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Clients older than this version get para28 = 1 (update required). */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /**
     * A test's own call, as BillingClient.addPurchase is for the store: the store issued a receipt
     * of this item with this signature. BUY_KEY_RESULT_ANDROID registers no other receipt.
     */
    public synchronized void vouch(String item, String signature) {
        vouched.add(item + "\n" + signature);
    }

    /** The restore code issued to the user of this session, or null before any purchase. */
    public synchronized String restoreCodeOf(String hid) {
        User user = users.get(hid);
        return user == null ? null : user.restoreCode;
    }

    /** The push token registered (REGIST_PUSH_TOKEN) for the user of this session, or null. */
    public synchronized String pushTokenOf(String hid) {
        User user = users.get(hid);
        return user == null ? null : user.pushToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request = request(exchange);
        String reply = null;
        if (request != null) {
            try {
                synchronized (this) {
                    reply = encryption.f1(KEY.getBytes(StandardCharsets.UTF_8), answer(request).toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                reply = null;
            }
        }
        respond(exchange, reply == null ? 400 : 200, "text/plain", reply == null ? new byte[0] : reply.getBytes(StandardCharsets.US_ASCII));
    }

    /** The form field "param" of a POST, decrypted to its request JSON; null when there is none. */
    private JSONObject request(HttpExchange exchange) throws IOException {
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("param")) {
                try {
                    return new JSONObject(encryption.f2(KEY.getBytes(StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The pages that para35, para36, para67 and para68 point at, as plain HTML. Q&A is posted as the
     * settings screen posts it (param = the encrypted {para1: session, para2: its key, version}) and
     * answers that user; an unknown session or page is 404.
     */
    private void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pages/".length());
        String html = null;
        if (name.equals("help")) {
            html = html("Help", "Import files in the Content tab and move them into a vault; find and download videos with the browser in the Network tab.");
        } else if (name.equals("terms")) {
            html = html("Terms of Service", "The app is provided as is. Download only what you have the right to keep.");
        } else if (name.equals("privacy")) {
            html = html("Privacy Policy", "Your files and vaults stay on your device. The server keeps your session, free time, bookmarks and purchases.");
        } else if (name.equals("qa")) {
            JSONObject request = request(exchange);
            synchronized (this) {
                User user = request == null ? null : users.get(request.optString("para1"));
                if (user != null && user.key.equals(request.optString("para2"))) {
                    html = html("Questions and Answers", "Q: Where are my downloads? A: In the Content tab. Your user number for questions to us: " + user.id + ".");
                }
            }
        }
        respond(exchange, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>" + title
                + "</h1>\n<p>" + text + "</p></body></html>\n";
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        String act = request.optString("ACT");
        JSONObject reply = new JSONObject().put("ACT", act);
        if (act.equals("NEW_USER")) {
            return newUser(request, reply);
        }
        User user = users.get(request.optString("hid"));
        if (user == null) {
            return refuse(reply, 2, "Unknown user.");
        }
        user.version = request.optString("ver");
        switch (act) {
            case "GET_SETTING_INFO":
                return settingInfo(user, reply);
            case "ADD_BONUS_FREE_TIME":
                return addBonusFreeTime(user, request, reply);
            case "BUY_KEY_RESULT_ANDROID":
                return buyKeyResult(user, request, reply);
            case "RESTORE_PREV_PURCHASE":
                return restorePrevPurchase(user, request, reply);
            case "SET_VAULT_INFO":
                if (request.optString("del_status").equals("1")) {
                    user.vaults.remove(request.optString("vault_info"));
                } else {
                    user.vaults.add(request.optString("vault_info"));
                }
                return reply.put("status", 0);
            case "SYNC_BOOKMARK":
                return syncBookmark(user, request, reply);
            case "REGIST_PUSH_TOKEN":
                user.pushToken = request.optString("push_token");
                return reply.put("status", 0);
            case "GET_PATTERN":
                return reply.put("status", 0).put("para61", new JSONObject(patterns.toString()));
            case "GET_PROHIBIT_DOMAIN":
                return reply.put("status", 0).put("para62", new JSONArray(prohibited).toString())
                        .put("para63", prohibited.isEmpty() ? "" : "Downloads from this site are not allowed.")
                        .put("para64", youtubeBlocked ? 1 : 0);
            case "GET_GUIDE_APP_INFO":
                reply.put("status", 0);
                return guideApp == null ? reply : reply.put("para60", guideApp.toString());
            case "SAVE_DOWNLOAD_INFO":
                JSONObject download = new JSONObject();
                for (int i = 101; i <= 106; i++) {
                    download.put("para" + i, request.optString("para" + i));
                }
                user.downloads.add(download);
                return reply.put("status", 0);
            default:
                return refuse(reply, 3, "Unknown action.");
        }
    }

    private JSONObject newUser(JSONObject request, JSONObject reply) throws JSONException {
        String uid = request.optString("uid");
        User user = null;
        for (User known : users.values()) {
            if (!uid.isEmpty() && uid.equals(known.uid)) {
                user = known;
            }
        }
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.hid = code(32);
            user.key = code(32);
            user.uid = uid;
            user.invitationId = code(8);
            user.expiresAt = now() + freeTime;
            for (String vault : request.optString("vault_info").split("\t\t\t")) {
                if (!vault.isEmpty()) {
                    user.vaults.add(vault);
                }
            }
            users.put(user.hid, user);
        }
        user.model = request.optString("model");
        user.version = request.optString("ver");
        return reply.put("status", 0).put("para1", user.hid).put("para2", user.key).put("para3", user.id)
                .put("para4", validUseTime(user));
    }

    private JSONObject settingInfo(User user, JSONObject reply) throws JSONException {
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            reply.put(setting.getKey(), setting.getValue());
        }
        reply.put("status", 0).put("para4", validUseTime(user));
        reply.put("para9", owns(user, PREMIUM) ? 1 : 0).put("para10", owns(user, AD_OFF) ? 1 : 0);
        reply.put("para11", offered(user, 1, "para11")).put("para13", offered(user, 2, "para13"))
                .put("para33", offered(user, 5, "para33"));
        reply.put("para27", guideApp == null ? 0 : guideApp.getInt("update_ver"));
        reply.put("para28", latestVersion != null && older(user.version, latestVersion) ? 1 : 0);
        reply.put("para29", user.invitationId).put("para30", user.invitations);
        if (user.restoreCode != null) {
            reply.put("para5", user.restoreCode);
        }
        return reply;
    }

    private JSONObject addBonusFreeTime(User user, JSONObject request, JSONObject reply) throws JSONException {
        int type;
        try {
            type = Integer.parseInt(request.optString("type"));
        } catch (NumberFormatException e) {
            return refuse(reply, 3, "Unknown bonus type.");
        }
        String offer = type == 1 ? "para11" : type == 2 ? "para13" : type == 3 ? "para15" : type == 5 ? "para33" : null;
        String seconds = type == 1 ? "para12" : type == 2 ? "para14" : type == 3 ? "para17" : "para34";
        if (offer == null) {
            return refuse(reply, 3, "Unknown bonus type.");
        }
        if ((type == 3 ? intSetting(offer) : offered(user, type, offer)) != 1) {
            return refuse(reply, 1, "This bonus is not available.");
        }
        if (type == 5) {
            User inviter = null;
            for (User known : users.values()) {
                if (known.invitationId.equals(request.optString("twit_id")) && known != user) {
                    inviter = known;
                }
            }
            if (inviter == null) {
                return refuse(reply, 1, "The invitation ID does not exist.");
            }
            if (inviter.invitations >= intSetting("para31")) {
                return refuse(reply, 1, "The invitation ID has reached its limit.");
            }
            inviter.invitations++;
            extend(inviter, intSetting("para32"));
        }
        extend(user, intSetting(seconds));
        user.bonusesUsed.add(type);
        return reply.put("status", 0).put("para4", validUseTime(user));
    }

    private JSONObject buyKeyResult(User user, JSONObject request, JSONObject reply) throws JSONException {
        String item = request.optString("item_key");
        if (!item.equals(PREMIUM) && !item.equals(AD_OFF)) {
            return refuse(reply, 1, "Unknown item.");
        }
        JSONObject receipt;
        try {
            receipt = new JSONObject(request.optString("receipt"));
        } catch (JSONException e) {
            return refuse(reply, 1, "The receipt is not readable.");
        }
        String token = receipt.optString("purchaseToken");
        JSONArray products = receipt.optJSONArray("productIds");
        boolean named = item.equals(receipt.optString("productId"))
                || products != null && products.toString().contains("\"" + item + "\"");
        if (token.isEmpty() || !named || receipt.optInt("purchaseState", 0) != 0
                || !vouched.contains(item + "\n" + request.optString("signature"))) {
            return refuse(reply, 1, "The receipt does not show this purchase.");
        }
        Purchase purchase = purchases.get(token);
        if (purchase != null && !purchase.hid.equals(user.hid)) {
            return refuse(reply, 1, "This purchase is registered to another user.");
        }
        purchase = new Purchase();
        purchase.hid = user.hid;
        purchase.item = item;
        purchases.put(token, purchase);
        if (user.restoreCode == null) {
            user.restoreCode = code(10);
        }
        return reply.put("status", 0).put("para4", validUseTime(user)).put("para5", user.restoreCode)
                .put("para9", owns(user, PREMIUM) ? 1 : 0).put("para10", owns(user, AD_OFF) ? 1 : 0);
    }

    private JSONObject restorePrevPurchase(User user, JSONObject request, JSONObject reply) throws JSONException {
        String code = request.optString("restore_code");
        User owner = null;
        for (User known : users.values()) {
            if (code.equals(known.restoreCode)) {
                owner = known;
            }
        }
        if (owner == null || !owns(owner, PREMIUM) && !owns(owner, AD_OFF)) {
            return refuse(reply, 1, "The restore code is not valid.");
        }
        if (owner != user) {
            for (Purchase purchase : purchases.values()) {
                if (purchase.hid.equals(owner.hid)) {
                    purchase.hid = user.hid;
                }
            }
            owner.restoreCode = null;
            if (user.restoreCode == null) {
                user.restoreCode = code;
            }
        }
        return reply.put("status", 0).put("para4", validUseTime(user))
                .put("para9", owns(user, PREMIUM) ? 1 : 0).put("para10", owns(user, AD_OFF) ? 1 : 0);
    }

    /**
     * The app raises its revision on every local change (markBookmarksChanged) and takes para58
     * over from a reply that it imports. A revision above the server's means the device's list is
     * the newest: it replaces the user's bookmarks and becomes the revision. Any other revision
     * is merged in by hid, and the revision rises when that changes anything. para57 is 3 when the
     * client must import para59 and take para58 as its revision, 1 when it is already up to date.
     */
    private JSONObject syncBookmark(User user, JSONObject request, JSONObject reply) throws JSONException {
        Map<String, JSONObject> sent = new LinkedHashMap<>();
        try {
            String info = request.optString("info");
            JSONArray list = info.isEmpty() ? null : new JSONObject(info).optJSONArray("bookmark");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                sent.put(entry.getString("hid"), new JSONObject().put("hid", entry.getString("hid"))
                        .put("url", entry.getString("url")).put("title", entry.getString("title"))
                        .put("visitDate", entry.getString("visitDate")));
            }
        } catch (JSONException e) {
            return refuse(reply, 3, "The bookmark list is not readable.");
        }
        int revision;
        try {
            revision = Integer.parseInt(request.optString("rev"));
        } catch (NumberFormatException e) {
            revision = -1;
        }
        Map<String, JSONObject> result = sent;
        if (revision <= user.bookmarkRevision) {
            result = new LinkedHashMap<>(user.bookmarks);
            result.putAll(sent);
        }
        if (revision > user.bookmarkRevision) {
            user.bookmarks = result;
            user.bookmarkRevision = revision;
        } else if (!same(result, user.bookmarks)) {
            user.bookmarks = result;
            user.bookmarkRevision++;
        }
        JSONArray list = new JSONArray();
        for (JSONObject entry : user.bookmarks.values()) {
            list.put(entry);
        }
        boolean current = revision == user.bookmarkRevision && same(sent, user.bookmarks);
        return reply.put("status", 0).put("para57", current ? 1 : 3).put("para58", user.bookmarkRevision)
                .put("para59", new JSONObject().put("bookmark", list).toString());
    }

    private static boolean same(Map<String, JSONObject> a, Map<String, JSONObject> b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String hid : a.keySet()) {
            if (!a.get(hid).toString().equals(b.get(hid).toString())) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject refuse(JSONObject reply, int status, String message) throws JSONException {
        return reply.put("status", status).put("message", message);
    }

    private boolean owns(User user, String item) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.hid.equals(user.hid) && purchase.item.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /** 1 while the offer is switched on and this user has not taken it yet. */
    private int offered(User user, int type, String offer) {
        return intSetting(offer) == 1 && !user.bonusesUsed.contains(type) ? 1 : 0;
    }

    private int intSetting(String name) {
        Object value = settings.get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void extend(User user, int seconds) {
        user.expiresAt = Math.max(user.expiresAt, now()) + seconds;
    }

    private static long validUseTime(User user) {
        return Math.max(0, user.expiresAt - now());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** True when dotted version a is below b, e.g. 1.2 below 1.10. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q;
            }
        }
        return false;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }
}
