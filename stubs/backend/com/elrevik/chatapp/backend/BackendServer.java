// Stand-in for the chat app's REST backend (the real one can't be had): an in-memory server under /rest/ on
// 127.0.0.1 for tests and manual runs. SMS (OTP) goes to its log and an otp file; billing services answer unpaid.
package com.elrevik.chatapp.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class BackendServer {

    static final String[][] LANGUAGES = {{"1", "English", "en"}, {"2", "Hindi", "hi"}, {"3", "French", "fr"}, {"4", "Spanish", "es"}};
    // id, name, ISO code, language codes spoken there
    static final String[][] COUNTRIES = {{"1", "India", "IN", "en hi"}, {"2", "United States", "US", "en es"},
            {"3", "United Kingdom", "GB", "en"}, {"4", "Canada", "CA", "en fr"}, {"5", "France", "FR", "fr"}, {"6", "Spain", "ES", "es"}};
    static final double[] PLAN_PRICE = {0, 10, 100};          // subscription id 1 monthly, 2 yearly
    static final double INTRODUCER_CREDIT = 5, COMMISSION_RATE = 0.1;
    static final List<String> ACTIONS = Arrays.asList("ADD_MONEY_REQUEST", "CREDIT_TRANSFER", "SUBSCRIBE",
            "SUBSCRIPTION_COMMISION", "ADDED_AS_INTRODUCER", "MESSAGE_INCOMING", "MESSAGE_OUTGOING");
    static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        String id, name, userName, salt, pass, gender, phone, countryCode, status, image, countryId, languageId = "1",
                introducerId, otp, lastSms;
        boolean verified, admin, wallPost = true, notify = true, paidNext;
        long createdAt, subExpiry;
        int pendingPlan;
        List<Long> adClicks = new ArrayList<>();
        Map<String, Rel> rels = new LinkedHashMap<>();
        List<Book> book = new ArrayList<>();
        List<Entry> wallet = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
    }

    static class Rel { String status; long at = System.currentTimeMillis(); Rel(String s) { status = s; } }
    static class Book { String id, name, phone, status; long at = System.currentTimeMillis(); }
    static class Entry { String kind, action, comment, fromId; double added, deducted; int subId; long at = System.currentTimeMillis(); }
    static class Note { int type; String fromId, wallId; boolean read; long at = System.currentTimeMillis(); }
    static class Member { String userId; boolean owner; long cleared = System.currentTimeMillis(); }
    static class Group { String id, name, image; List<Member> members = new ArrayList<>(); }
    static class Post {
        String id, userId, text, image; long at = System.currentTimeMillis();
        Map<String, Long> likes = new LinkedHashMap<>(), dislikes = new LinkedHashMap<>();
        List<Post> comments = new ArrayList<>();
    }

    static class Fail extends RuntimeException { final int code; Fail(int c) { super("HTTP " + c); code = c; } }
    static class Resp { int code = 200; byte[] body; String type = "application/json; charset=UTF-8"; String xmppUser; }
    static class Req {
        String method, token, host, ctype; String[] p; Map<String, String> q = new HashMap<>(); byte[] body; User me; JsonObject json;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private long nextId = System.currentTimeMillis();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Post> walls = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> withoutData = new HashSet<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/rest/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        log("listening on " + start(port).baseUrl());
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/rest/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------- test-side API (what a tester would read off the SMS gateway or the billing service) ----------

    /** The last OTP code "sent" by SMS to this user (null if none pending). */
    public synchronized String otp(String userName) { return need(userName).otp; }

    /** The text of the last SMS "sent" to this user (OTP or new password). */
    public synchronized String sms(String userName) { return need(userName).lastSms; }

    public synchronized String userId(String userName) { return need(userName).id; }

    /** Billing service reports this user's PayPal / credit card payment as paid: the outstanding refused one is
     *  applied now; with none outstanding, the user's next PayPal / credit card payment goes through. */
    public synchronized void markPaid(String userName) {
        User u = need(userName);
        if (u.pendingPlan > 0) {
            subscribe(u, u.pendingPlan);
            u.pendingPlan = 0;
        } else {
            u.paidNext = true;
        }
    }

    /** Records a CREDIT wallet entry of one of the app's kinds (AppConstants.TRANSACTION_ACTION_*). */
    public synchronized void credit(String userName, String transactionAction, double amount, String comment) {
        if (!ACTIONS.contains(transactionAction) || amount <= 0) throw new IllegalArgumentException(transactionAction + " " + amount);
        entry(need(userName), "CREDIT", transactionAction, amount, null, 0, comment);
    }

    public synchronized double balance(String userName) { return balance(need(userName)); }

    public synchronized void makeAdmin(String userName) { need(userName).admin = true; }

    public synchronized void setWallPostPermission(String userName, boolean allowed) { need(userName).wallPost = allowed; }

    /** The next request "METHOD path" (path under /rest/) is not carried out and answered 200 {"httpStatus":200} with no data. */
    public synchronized void answerNextWithoutData(String method, String path) { withoutData.add(method + " " + path); }

    /** The status recorded for this user's phone-book contact with that number: "8" once invited, else null. */
    public synchronized String phoneContactStatus(String userName, String phone) {
        for (Book b : need(userName).book) if (digits(b.phone).equals(digits(phone))) return b.status;
        return null;
    }

    private User need(String userName) {
        User u = byName(userName);
        if (u == null) throw new IllegalArgumentException("no user " + userName);
        return u;
    }

    // ---------- HTTP ----------

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req r = new Req();
        String path = ex.getRequestURI().getRawPath().substring("/rest/".length());
        try {
            r.method = ex.getRequestMethod();
            List<String> parts = new ArrayList<>();
            for (String s : path.split("/")) if (!s.isEmpty()) parts.add(dec(s));
            r.p = parts.toArray(new String[0]);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            r.body = ex.getRequestBody().readAllBytes();
            r.token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.ctype = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                Object out = withoutData.remove(r.method + " " + path) ? json(200, o("httpStatus", 200)) : route(r);
                if (out instanceof Resp) resp = (Resp) out;
                else resp = json(200, o("httpStatus", 200, "data", (JsonElement) out));
            }
        } catch (Fail f) {
            resp = json(f.code, o("httpStatus", f.code));
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, o("httpStatus", 500));
        }
        log(r.method + " /rest/" + path + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "") + " -> " + resp.code);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.code, resp.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(resp.body);
        }
        if (resp.xmppUser != null) registerXmpp(resp.xmppUser);
    }

    static Resp json(int code, JsonElement body) {
        Resp r = new Resp();
        r.code = code;
        r.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private boolean is(Req r, String method, String pattern) {
        String[] p = pattern.split("/");
        if (!r.method.equals(method) && !method.equals("*") || p.length != r.p.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(r.p[i])) return false;
        return true;
    }

    private Object route(Req r) {
        // calls made before login
        if (is(r, "POST", "authenticate")) return login(r);
        if (is(r, "POST", "authenticate/signup")) return signup(r);
        if (is(r, "POST", "user/forgotPassword")) return forgotPassword(r);
        if (is(r, "GET", "language")) return languages();
        if (is(r, "GET", "country")) return countries(null);
        if (is(r, "GET", "country/*")) return countries(r.p[1]);
        if (is(r, "GET", "serverTime")) return o("time", now());
        if (is(r, "GET", "files/*")) return file(r.p[1]);

        String uid = r.token == null ? null : tokens.get(r.token);
        if (uid == null) throw new Fail(401);
        r.me = users.get(uid);
        User me = r.me;

        // user
        if (is(r, "GET", "user")) return profile(me, null);
        if (is(r, "PUT", "user")) return editUser(r);
        if (is(r, "GET", "user/contact")) return contacts(me, parseContactDate(r.q.get("date")));
        if (is(r, "POST", "user/contact")) return uploadPhoneBook(r);
        if (is(r, "POST", "user/verifyOTP")) return verifyOtp(r);
        if (is(r, "POST", "user/resendOTP")) { sendOtp(me); return o("message", "sent"); }
        if (is(r, "POST", "user/addIntroducer")) return addIntroducer(r);
        if (is(r, "PUT", "user/changeUserPassword")) return changePassword(r);
        if (is(r, "POST", "user/logout")) { tokens.remove(r.token); return new JsonObject(); }
        if (is(r, "GET", "user/searchContact/*")) return search(me, r.p[2]);
        if (is(r, "POST", "user/profileImage")) { me.image = saveUpload(r); return profile(me, null); }
        if (is(r, "GET", "user/getNotification")) return notifications(r);
        if (is(r, "GET", "user/walletHistory")) return wallet(me, ACTIONS);
        if (is(r, "POST", "user/transferCredits")) return transfer(r);
        if (is(r, "POST", "user/subscribe")) return subscribe(r);
        if (is(r, "GET", "user/adsClickHistory")) return adsHistory(r);
        if (is(r, "*", "user/ads")) { me.adClicks.add(now()); return o("adsClickCount", me.adClicks.size()); }
        if (is(r, "GET", "user/*/profile")) return pub(user(r.p[1]));
        if (is(r, "PUT", "userSettings")) return settings(r);
        if (is(r, "GET", "wallet/introducerHistory")) return wallet(me, List.of("ADDED_AS_INTRODUCER"));
        if (is(r, "GET", "wallet/subscriptionCommissionHistory")) return wallet(me, List.of("SUBSCRIPTION_COMMISION"));
        if (is(r, "GET", "wallet/subscriptionAndTransferHistory")) return wallet(me, List.of("SUBSCRIBE", "CREDIT_TRANSFER"));
        if (is(r, "GET", "wallet/ImbOmbHistory")) return wallet(me, List.of("MESSAGE_INCOMING", "MESSAGE_OUTGOING"));

        // contacts
        if (is(r, "POST", "contacts")) return friendRequest(me, user(str(r, "id")));
        if (is(r, "DELETE", "contacts/*")) return removeFriend(me, user(r.p[1]));
        if (is(r, "POST", "contacts/acceptReject/*")) return acceptReject(me, user(str(r, "id")), Boolean.parseBoolean(r.p[2]));
        if (is(r, "POST", "contacts/cancel")) return cancelRequest(me, user(str(r, "id")));
        if (is(r, "GET", "contacts/invite/*")) return invite(me, r.p[2]);

        // groups
        if (is(r, "GET", "group")) {
            JsonArray a = new JsonArray();
            for (Group g : groups.values()) if (member(g, me.id) != null) a.add(group(g));
            return a;
        }
        if (is(r, "POST", "group")) return createGroup(r);
        if (is(r, "POST", "group/image/*")) { Group g = myGroup(r.p[2], me); g.image = saveUpload(r); return group(g); }
        if (is(r, "GET", "group/*")) return group(myGroup(r.p[1], me));
        if (is(r, "PUT", "group/*")) return renameGroup(r);
        if (is(r, "DELETE", "group/*")) { Group g = ownGroup(r.p[1], me); groups.remove(g.id); return new JsonObject(); }
        if (is(r, "POST", "group/*/members")) return addMembers(myGroup(r.p[1], me), json(r));
        if (is(r, "DELETE", "group/*/leave")) return leaveGroup(r.p[1], me);
        if (is(r, "GET", "group/*/chatClearedDate")) {
            Member m = member(myGroup(r.p[1], me), me.id);
            m.cleared = now();
            return o("chatClearedDate", date(m.cleared));
        }
        if (is(r, "GET", "group/*/changeOwner/*")) {
            Group g = ownGroup(r.p[1], me);
            Member m = member(g, r.p[3]);
            if (m == null) throw new Fail(404);
            m.owner = true;
            return group(g);
        }
        if (is(r, "DELETE", "group/*/*")) {
            Group g = ownGroup(r.p[1], me);
            Member m = member(g, r.p[2]);
            if (m == null) throw new Fail(404);
            return leaveGroup(g.id, users.get(m.userId));
        }

        // walls
        if (is(r, "GET", "wall")) {
            List<Post> all = new ArrayList<>(walls.values());
            Collections.reverse(all);
            return page(r, all, "walls", w -> wallJson(w, me));
        }
        if (is(r, "POST", "wall")) return postWall(r);
        if (is(r, "GET", "wall/*")) {
            if (me.introducerId == null) throw new Fail(403);
            Post w = wall(r.p[1]);
            JsonObject j = wallJson(w, me);
            JsonArray cs = new JsonArray();
            for (int i = w.comments.size() - 1; i >= 0; i--) cs.add(commentJson(w.comments.get(i), me));
            j.add("comments", cs);
            return j;
        }
        if (is(r, "PUT", "wall/*")) return editWall(r);
        if (is(r, "DELETE", "wall/*")) {
            Post w = wall(r.p[1]);
            if (!w.userId.equals(me.id) && !me.admin) throw new Fail(403);
            walls.remove(w.id);
            for (User u : users.values()) u.notes.removeIf(n -> w.id.equals(n.wallId));
            return new JsonObject();
        }
        if (is(r, "PUT", "wall/*/like") || is(r, "PUT", "wall/*/dislike")) {
            Post w = wall(r.p[1]);
            if (react(w, me, r.p[2].equals("like"))) note(users.get(w.userId), r.p[2].equals("like") ? 3 : 4, me, w);
            return wallJson(w, me);
        }
        if (is(r, "GET", "wall/*/likedUser") || is(r, "GET", "wall/*/dislikedUser"))
            return reactors(wall(r.p[1]), r.p[2].equals("likedUser"), me);
        if (is(r, "POST", "wall/*/comment")) return addComment(r);
        if (is(r, "PUT", "wall/*/comment/*/like") || is(r, "PUT", "wall/*/comment/*/dislike")) {
            Post c = comment(wall(r.p[1]), r.p[3]);
            react(c, me, r.p[4].equals("like"));
            return commentJson(c, me);
        }
        if (is(r, "GET", "wall/*/comment/*/likedUser") || is(r, "GET", "wall/*/comment/*/dislikedUser"))
            return reactors(comment(wall(r.p[1]), r.p[3]), r.p[4].equals("likedUser"), me);

        if (is(r, "GET", "adminControl")) {
            if (!me.admin) throw new Fail(403);
            return o("totalUsers", users.size(), "totalWalls", walls.size(), "totalGroups", groups.size());
        }
        if (is(r, "POST", "imageUpload")) return o("url", saveUpload(r));
        throw new Fail(404);
    }

    // ---------- auth and profile ----------

    private JsonObject login(Req r) {
        User u = byName(str(r, "userName"));
        if (u == null || !u.pass.equals(hash(u.salt, str(r, "password")))) throw new Fail(401);
        setLanguage(u, json(r));
        return profile(u, newToken(u));
    }

    private Object signup(Req r) {
        JsonObject b = json(r);
        String name = str(b, "name"), userName = str(b, "userName"), password = str(b, "password");
        String phone = str(b, "phone"), cc = str(b, "countryCode");
        if (name == null || name.trim().isEmpty() || userName == null || userName.trim().length() < 4
                || password == null || password.length() < 6) throw new Fail(400);
        if (byName(userName.trim()) != null) throw new Fail(409);
        phone = phone == null ? "" : phone.replaceAll("[\\s-]", "");
        if (!phone.matches("\\d{7,12}") || cc == null || !cc.matches("\\+\\d{1,4}"))
            return message(400, "phone", "phone number is not valid");
        for (User o : users.values())
            if (o.phone.equals(phone) && o.countryCode.equals(cc)) return message(409, "phone", "User already exist");
        User u = new User();
        u.id = id();
        u.name = name.trim();
        u.userName = userName.trim();
        u.salt = Long.toHexString(RANDOM.nextLong());
        u.pass = hash(u.salt, password);
        u.phone = phone;
        u.countryCode = cc;
        u.createdAt = now();
        String g = str(b, "gender");
        if ("male".equals(g) || "female".equals(g)) u.gender = g;
        JsonObject country = obj(b, "country");
        if (country != null && row(COUNTRIES, str(country, "id")) != null) u.countryId = str(country, "id");
        setLanguage(u, b);
        users.put(u.id, u);
        User ref = byName(str(b, "referrerUser"));
        if (ref != null) setIntroducer(u, ref);
        for (User o : users.values())
            if (o != u && !o.rels.containsKey(u.id))
                for (Book e : o.book) if (matches(u, e.phone)) o.rels.put(u.id, new Rel("3"));
        sendOtp(u);
        Resp resp = json(200, o("httpStatus", 200, "data", profile(u, newToken(u))));
        resp.xmppUser = u.id;
        return resp;
    }

    private static Resp message(int status, String key, String text) {
        return json(200, o("httpStatus", status, "data", o("messages", o(key, text))));
    }

    private JsonObject forgotPassword(Req r) {
        User u = byName(str(r, "userName"));
        if (u == null) throw new Fail(404);
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
        u.pass = hash(u.salt, pw.toString());
        sms(u, "Your new password is " + pw);
        return new JsonObject();
    }

    private JsonObject verifyOtp(Req r) {
        String code = str(r, "otp");
        if (r.me.otp == null || !r.me.otp.equals(code)) throw new Fail(400);
        r.me.otp = null;
        r.me.verified = true;
        return profile(r.me, null);
    }

    private JsonObject addIntroducer(Req r) {
        User intro = byName(str(r, "userName"));
        if (intro == null) throw new Fail(404);
        if (intro == r.me) throw new Fail(403);
        if (r.me.introducerId != null) throw new Fail(409);
        setIntroducer(r.me, intro);
        return profile(r.me, null);
    }

    private void setIntroducer(User u, User intro) {
        u.introducerId = intro.id;
        entry(intro, "CREDIT", "ADDED_AS_INTRODUCER", INTRODUCER_CREDIT, u.id, 0, u.name + " added you as introducer");
    }

    private JsonObject changePassword(Req r) {
        User me = r.me;
        if (!me.pass.equals(hash(me.salt, str(r, "oldPassword")))) throw new Fail(401);
        String pw = str(r, "newPassword");
        if (pw == null || pw.length() < 6) throw new Fail(400);
        me.pass = hash(me.salt, pw);
        return new JsonObject();
    }

    private JsonObject editUser(Req r) {
        JsonObject b = json(r);
        User me = r.me;
        String name = str(b, "name"), g = str(b, "gender");
        if (name != null && !name.trim().isEmpty()) me.name = name.trim();
        if (b.has("status")) me.status = str(b, "status");
        if ("male".equals(g) || "female".equals(g)) me.gender = g;
        JsonObject country = obj(b, "country");
        if (country != null) {
            if (row(COUNTRIES, str(country, "id")) == null) throw new Fail(404);
            me.countryId = str(country, "id");
        }
        setLanguage(me, b);
        return profile(me, null);
    }

    private JsonObject settings(Req r) {
        JsonObject b = json(r);
        if (b.has("notificationEnabled")) r.me.notify = b.get("notificationEnabled").getAsBoolean();
        JsonObject lang = obj(b, "language");
        if (lang != null && row(LANGUAGES, str(lang, "id")) == null) throw new Fail(404);
        setLanguage(r.me, b);
        return profile(r.me, null);
    }

    // language given as {"language":{"id"}} or {"userSetting":{"language":{"id"}}}
    private void setLanguage(User u, JsonObject b) {
        JsonObject s = obj(b, "userSetting");
        JsonObject lang = obj(s != null ? s : b, "language");
        if (lang != null && row(LANGUAGES, str(lang, "id")) != null) u.languageId = str(lang, "id");
    }

    private String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    private void sendOtp(User u) {
        u.otp = String.format("%06d", RANDOM.nextInt(1000000));
        sms(u, "Your verification code is " + u.otp);
        File f = new File(System.getProperty("backend.otpFile", "target/otp.txt"));
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f, true)) {
            w.write(u.userName + " " + u.otp + "\n");
        } catch (IOException e) {
            log("cannot write " + f + ": " + e);
        }
    }

    private void sms(User u, String text) {
        u.lastSms = text;
        log("SMS to " + u.countryCode + u.phone + " (" + u.userName + "): " + text);
    }

    private JsonObject profile(User u, String token) {
        String[] c = row(COUNTRIES, u.countryId), l = row(LANGUAGES, u.languageId);
        return o("id", u.id, "name", u.name, "authToken", token, "userName", u.userName, "isAppAdmin", u.admin,
                "phone", u.phone, "countryCode", u.countryCode, "wallPostPermission", u.wallPost,
                "wallNotificationCount", u.notes.stream().filter(n -> !n.read).count(), "adsClickCount", u.adClicks.size(),
                "profileImageUrl", u.image, "gender", u.gender, "status", u.status, "hasIntroducer", u.introducerId != null,
                "isOTPVerified", u.verified, "createdAt", date(u.createdAt), "isSubscribed", u.subExpiry > now(),
                "subscriptionExpiryDate", u.subExpiry > 0 ? date(u.subExpiry) : null,
                "country", c == null ? null : o("id", c[0], "country", c[1]),
                "userSetting", o("language", o("id", l[0], "language", l[1], "language_code", l[2]), "notificationEnabled", u.notify));
    }

    // the public view of a user, as walls, contacts, groups, notifications and wallet entries show it
    private JsonObject pub(User u) {
        String[] c = row(COUNTRIES, u.countryId);
        return o("id", u.id, "name", u.name, "userName", u.userName, "phone", u.phone, "countryCode", u.countryCode,
                "wallPostPermission", u.wallPost, "gender", u.gender, "profileImageUrl", u.image, "status", u.status,
                "country", c == null ? null : o("id", c[0], "country", c[1]));
    }

    private JsonArray languages() {
        JsonArray a = new JsonArray();
        for (String[] l : LANGUAGES) a.add(o("id", l[0], "language", l[1], "language_code", l[2]));
        return a;
    }

    private JsonArray countries(String languageId) {
        String[] lang = row(LANGUAGES, languageId);
        JsonArray a = new JsonArray();
        for (String[] c : COUNTRIES)
            if (lang == null || Arrays.asList(c[3].split(" ")).contains(lang[2])) a.add(o("id", c[0], "country", c[1], "country_code", c[2]));
        return a;
    }

    // ---------- contacts ----------

    private JsonObject search(User me, String q) {
        User u = byName(q);
        if (u == null) u = byPhone(q);
        if (u == null || u == me) throw new Fail(404);
        JsonObject j = pub(u);
        j.addProperty("contactStatus", view(me, u) == null ? "0" : view(me, u));
        return j;
    }

    private JsonArray contacts(User me, long since) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Rel> e : me.rels.entrySet())
            if (e.getValue().at / 1000 >= since / 1000) a.add(o("status", e.getValue().status, "contactUser", pub(users.get(e.getKey()))));
        for (Book b : me.book)
            if (b.at / 1000 >= since / 1000 && byPhone(b.phone) == null) a.add(o("id", b.id, "name", b.name, "phoneNumber", b.phone));
        return a;
    }

    private JsonArray uploadPhoneBook(Req r) {
        User me = r.me;
        JsonElement list = json(r).get("contacts");
        if (list == null || !list.isJsonArray()) throw new Fail(400);
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            String name = str(el.getAsJsonObject(), "name"), phone = str(el.getAsJsonObject(), "phone");
            if (phone == null || digits(phone).isEmpty()) continue;
            Book b = null;
            for (Book o : me.book) if (digits(o.phone).equals(digits(phone))) b = o;
            if (b == null) {
                b = new Book();
                b.id = id();
                b.phone = phone;
                me.book.add(b);
            }
            if (name != null && !name.equals(b.name)) { b.name = name; b.at = now(); }
            User u = byPhone(phone);
            if (u != null && u != me && !me.rels.containsKey(u.id)) me.rels.put(u.id, new Rel("3"));
        }
        return contacts(me, 0);
    }

    private static long parseContactDate(String s) {
        if (s == null) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private String view(User a, User b) { Rel r = a.rels.get(b.id); return r == null ? null : r.status; }

    private void set(User a, User b, String status) { a.rels.put(b.id, new Rel(status)); }

    private JsonObject friendRequest(User me, User t) {
        if (t == me) throw new Fail(400);
        String mine = view(me, t);
        if ("5".equals(mine)) { set(me, t, "1"); set(t, me, "1"); }
        else if (!"1".equals(mine)) { set(me, t, "4"); set(t, me, "5"); }
        return o("status", view(me, t));
    }

    private JsonObject acceptReject(User me, User t, boolean accept) {
        if (!"5".equals(view(me, t))) throw new Fail(404);
        set(me, t, accept ? "1" : "9");
        set(t, me, accept ? "1" : "2");
        return o("status", view(me, t));
    }

    private JsonObject cancelRequest(User me, User t) {
        if (!"4".equals(view(me, t))) throw new Fail(404);
        set(me, t, "3");
        boolean inBook = false;
        for (Book b : t.book) inBook |= matches(me, b.phone);
        set(t, me, inBook ? "3" : "0");
        return o("status", "3");
    }

    private JsonObject removeFriend(User me, User t) {
        String mine = view(me, t);
        if (!"1".equals(mine) && !"7".equals(mine)) throw new Fail(404);
        set(me, t, "0");
        if ("1".equals(view(t, me))) set(t, me, "7");
        return o("status", "0");
    }

    // an SMS invitation to one of the user's phone-book contacts, as "8" (invited)
    private JsonObject invite(User me, String bookId) {
        for (Book b : me.book) if (b.id.equals(bookId)) { b.status = "8"; return o("status", b.status); }
        throw new Fail(404);
    }

    private boolean friends(User a, User b) { return "1".equals(view(a, b)) && "1".equals(view(b, a)); }

    // ---------- groups ----------

    private JsonObject group(Group g) {
        JsonArray ms = new JsonArray();
        for (Member m : g.members) {
            User u = users.get(m.userId);
            ms.add(o("user", o("id", u.id, "name", u.name, "profileImageUrl", u.image, "userName", u.userName, "phone", u.phone),
                    "isOwner", m.owner, "chatClearedDate", date(m.cleared)));
        }
        return o("id", g.id, "groupName", g.name, "channelId", "group_" + g.id, "image", g.image, "groupMembers", ms);
    }

    private Member member(Group g, String userId) {
        for (Member m : g.members) if (m.userId.equals(userId)) return m;
        return null;
    }

    private Group myGroup(String id, User me) {
        Group g = groups.get(id);
        if (g == null) throw new Fail(404);
        if (member(g, me.id) == null) throw new Fail(403);
        return g;
    }

    private Group ownGroup(String id, User me) {
        Group g = myGroup(id, me);
        if (!member(g, me.id).owner) throw new Fail(403);
        return g;
    }

    private JsonObject createGroup(Req r) {
        JsonObject b = json(r);
        String name = str(b, "groupName");
        if (name == null || name.trim().isEmpty()) throw new Fail(400);
        Group g = new Group();
        g.id = id();
        g.name = name.trim();
        Member owner = new Member();
        owner.userId = r.me.id;
        owner.owner = true;
        g.members.add(owner);
        addMembers(g, b);
        groups.put(g.id, g);
        return group(g);
    }

    private JsonObject addMembers(Group g, JsonObject b) {
        List<User> add = new ArrayList<>();
        JsonElement list = b.get("members");
        if (list != null && list.isJsonArray())
            for (JsonElement el : list.getAsJsonArray()) add.add(user(el.isJsonObject() ? str(el.getAsJsonObject(), "id") : el.getAsString()));
        for (User u : add)
            if (member(g, u.id) == null) {
                Member m = new Member();
                m.userId = u.id;
                g.members.add(m);
            }
        return group(g);
    }

    private JsonObject renameGroup(Req r) {
        Group g = myGroup(r.p[1], r.me);
        String name = str(r, "groupName");
        if (name == null || name.trim().isEmpty()) throw new Fail(400);
        g.name = name.trim();
        return group(g);
    }

    private JsonObject leaveGroup(String id, User u) {
        Group g = groups.get(id);
        if (g == null) throw new Fail(404);
        Member m = member(g, u.id);
        if (m == null) throw new Fail(403);
        g.members.remove(m);
        if (g.members.isEmpty()) groups.remove(g.id);
        else if (g.members.stream().noneMatch(x -> x.owner)) g.members.get(0).owner = true;
        return new JsonObject();
    }

    // ---------- walls ----------

    private Post wall(String id) {
        Post w = walls.get(id);
        if (w == null) throw new Fail(404);
        return w;
    }

    private Post comment(Post w, String id) {
        for (Post c : w.comments) if (c.id.equals(id)) return c;
        throw new Fail(404);
    }

    private JsonObject wallJson(Post w, User me) {
        User a = users.get(w.userId);
        return o("id", w.id, "text", w.text, "image", w.image, "noOfLikes", w.likes.size(), "noOfDislikes", w.dislikes.size(),
                "totalWallComments", w.comments.size(), "createdAt", date(w.at), "liked", w.likes.containsKey(me.id),
                "disLiked", w.dislikes.containsKey(me.id), "countryCode", a.countryCode, "user", pub(a));
    }

    private JsonObject commentJson(Post c, User me) {
        return o("id", c.id, "comment", c.text, "noOfLikes", c.likes.size(), "noOfDislikes", c.dislikes.size(),
                "createdAt", date(c.at), "liked", c.likes.containsKey(me.id), "disLiked", c.dislikes.containsKey(me.id),
                "user", pub(users.get(c.userId)));
    }

    private JsonObject postWall(Req r) {
        User me = r.me;
        if (!me.wallPost) throw new Fail(403);
        Post w = new Post();
        w.text = str(r, "text") == null ? "" : str(r, "text");
        w.image = str(r, "image") == null ? "" : str(r, "image");
        if (w.text.trim().isEmpty() && w.image.isEmpty()) throw new Fail(400);
        w.id = id();
        w.userId = me.id;
        walls.put(w.id, w);
        for (User u : users.values()) if (friends(me, u)) note(u, 1, me, w);
        return wallJson(w, me);
    }

    private JsonObject editWall(Req r) {
        Post w = wall(r.p[1]);
        if (!w.userId.equals(r.me.id)) throw new Fail(403);
        JsonObject b = json(r);
        String text = b.has("text") ? str(b, "text") : w.text, image = b.has("image") ? str(b, "image") : w.image;
        text = text == null ? "" : text;
        image = image == null ? "" : image;
        if (text.trim().isEmpty() && image.isEmpty()) throw new Fail(400);
        w.text = text;
        w.image = image;
        return wallJson(w, r.me);
    }

    private JsonObject addComment(Req r) {
        User me = r.me;
        Post w = wall(r.p[1]);
        if (!me.wallPost) throw new Fail(403);
        String text = str(r, "comment");
        if (text == null || text.trim().isEmpty()) throw new Fail(400);
        Post c = new Post();
        c.id = id();
        c.userId = me.id;
        c.text = text;
        w.comments.add(c);
        note(users.get(w.userId), 2, me, w);
        return commentJson(c, me);
    }

    // like and dislike exclude each other; true when the reaction is new
    private boolean react(Post p, User me, boolean like) {
        if (!me.wallPost) throw new Fail(403);
        (like ? p.dislikes : p.likes).remove(me.id);
        return (like ? p.likes : p.dislikes).putIfAbsent(me.id, now()) == null;
    }

    private JsonArray reactors(Post p, boolean likes, User me) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Long> e : (likes ? p.likes : p.dislikes).entrySet()) {
            User u = users.get(e.getKey());
            JsonObject j = pub(u);
            String status = u == me ? null : view(me, u);
            j.addProperty("contactStatus", status == null ? "0" : status);
            j.addProperty("date", date(e.getValue()));
            j.add("user", pub(u));
            a.add(j);
        }
        return a;
    }

    private void note(User to, int type, User from, Post wall) {
        if (to == from) return;
        Note n = new Note();
        n.type = type;
        n.fromId = from.id;
        n.wallId = wall.id;
        to.notes.add(n);
    }

    private JsonObject notifications(Req r) {
        List<Note> all = new ArrayList<>(r.me.notes);
        Collections.reverse(all);
        return page(r, all, "userNotifications", n -> {
            JsonObject j = o("type", n.type, "isRead", n.read, "createdAt", date(n.at), "fromUser", pub(users.get(n.fromId)),
                    "wall", o("id", n.wallId, "image", walls.get(n.wallId).image));
            n.read = true;
            return j;
        });
    }

    // 1-based paging: endIndex = startIndex + returned - 1
    private <T> JsonObject page(Req r, List<T> all, String key, Function<T, JsonObject> f) {
        int start = Math.max(1, intParam(r, "startIndex", 1)), count = intParam(r, "count", 10);
        if (count <= 0) count = 10;
        JsonArray a = new JsonArray();
        for (int i = start - 1; i < all.size() && i < start - 1 + count; i++) a.add(f.apply(all.get(i)));
        return o("endIndex", start + a.size() - 1, "totalRecords", all.size(), key, a);
    }

    private static int intParam(Req r, String k, int def) {
        try {
            return Integer.parseInt(r.q.get(k).trim());
        } catch (Exception e) {
            return def;
        }
    }

    // ---------- wallet and subscription ----------

    private void entry(User u, String kind, String action, double amount, String fromId, int subId, String comment) {
        Entry e = new Entry();
        e.kind = kind;
        e.action = action;
        if ("CREDIT".equals(kind)) e.added = amount; else e.deducted = amount;
        e.fromId = fromId;
        e.subId = subId;
        e.comment = comment;
        u.wallet.add(e);
        log("wallet " + u.userName + ": " + kind + " " + action + " " + amount + " -> balance " + balance(u));
    }

    private static double balance(User u) {
        double b = 0;
        for (Entry e : u.wallet) b += e.added - e.deducted;
        return b;
    }

    private JsonObject wallet(User u, List<String> actions) {
        JsonArray a = new JsonArray();
        for (int i = u.wallet.size() - 1; i >= 0; i--) {
            Entry e = u.wallet.get(i);
            if (!actions.contains(e.action)) continue;
            a.add(o("action", e.kind, "comment", e.comment, "date", date(e.at), "transactionAction", e.action,
                    "amountDeducted", e.deducted, "amountAdded", e.added, "subscriptionId", e.subId > 0 ? e.subId : null,
                    "fromUser", e.fromId == null ? null : pub(users.get(e.fromId))));
        }
        return o("currentBalance", balance(u), "walletTransactionHistory", a);
    }

    private JsonObject transfer(Req r) {
        User me = r.me;
        String to = str(r, "userNameOrPhoneNumber");
        double credits;
        try {
            credits = json(r).get("credits").getAsDouble();
        } catch (Exception e) {
            throw new Fail(400);
        }
        User t = byName(to);
        if (t == null) t = byPhone(to);
        if (t == null) throw new Fail(404);
        if (t == me) throw new Fail(403);
        if (credits <= 0 || balance(me) < credits) throw new Fail(400);
        entry(me, "DEBIT", "CREDIT_TRANSFER", credits, t.id, 0, "Transferred " + fmt(credits) + " credits to " + t.userName);
        entry(t, "CREDIT", "CREDIT_TRANSFER", credits, me.id, 0, "Received " + fmt(credits) + " credits from " + me.userName);
        return o("currentBalance", balance(me));
    }

    private JsonObject subscribe(Req r) {
        User me = r.me;
        JsonObject sub = obj(json(r), "subscription");
        int plan;
        try {
            plan = sub.get("id").getAsInt();
        } catch (Exception e) {
            throw new Fail(400);
        }
        if (plan < 1 || plan >= PLAN_PRICE.length) throw new Fail(404);
        String method = str(r, "paymentMethod");
        if ("Wallet".equals(method)) {
            if (balance(me) < PLAN_PRICE[plan]) throw new Fail(400);
            entry(me, "DEBIT", "SUBSCRIBE", PLAN_PRICE[plan], null, plan, "Subscription paid from wallet");
        } else if ("PayPal".equals(method) || "Credit Card".equals(method)) {
            if (!me.paidNext) {
                me.pendingPlan = plan;
                log("billing: " + method + " payment of " + me.userName + " for plan " + plan + " is unpaid");
                throw new Fail(402);
            }
            me.paidNext = false;
        } else {
            throw new Fail(400);
        }
        subscribe(me, plan);
        return profile(me, null);
    }

    private void subscribe(User u, int plan) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(Math.max(now(), u.subExpiry));
        c.add(plan == 1 ? Calendar.MONTH : Calendar.YEAR, 1);
        u.subExpiry = c.getTimeInMillis();
        User intro = u.introducerId == null ? null : users.get(u.introducerId);
        if (intro != null)
            entry(intro, "CREDIT", "SUBSCRIPTION_COMMISION", PLAN_PRICE[plan] * COMMISSION_RATE, u.id, plan, "Commission for " + u.userName + "'s subscription");
    }

    private Resp adsHistory(Req r) {
        TimeZone tz = TimeZone.getTimeZone(r.q.getOrDefault("timezone", "GMT").replace(' ', '+'));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(tz);
        TreeMap<String, Integer> days = new TreeMap<>(Collections.reverseOrder());
        for (long t : r.me.adClicks) days.merge(f.format(new Date(t)), 1, Integer::sum);
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> e : days.entrySet()) a.add(o("creationDate", e.getKey(), "adsCount", e.getValue()));
        return json(200, a);
    }

    // ---------- files ----------

    private String saveUpload(Req r) {
        byte[] b = r.body;
        String ct = r.ctype == null ? "" : r.ctype;
        int bi = ct.indexOf("boundary=");
        if (bi < 0) throw new Fail(400);
        String boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, first, 0);
        while (pos >= 0) {
            int hs = pos + first.length + 2;
            int he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
            int end = he < 0 ? -1 : indexOf(b, delim, he + 4);
            if (end < 0) break;
            String headers = new String(b, hs, he - hs, StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*\\bname=\"image\".*")) {
                String ext = "png";
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)filename=\"[^\"]*\\.([a-z0-9]{1,5})\"").matcher(headers);
                if (m.find()) ext = m.group(1).toLowerCase();
                String name = id() + "." + ext;
                files.put(name, Arrays.copyOfRange(b, he + 4, end));
                return "http://" + (r.host != null ? r.host : "127.0.0.1:" + port()) + "/rest/files/" + name;
            }
            pos = end + 2;
        }
        throw new Fail(400);
    }

    private Resp file(String name) {
        byte[] b = files.get(name);
        if (b == null) throw new Fail(404);
        Resp r = new Resp();
        r.body = b;
        String ext = name.substring(name.lastIndexOf('.') + 1);
        r.type = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "image/" + ext;
        return r;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------- XMPP account (user name and password = user id, as the app logs in) ----------

    private void registerXmpp(String id) {
        if ("false".equals(System.getProperty("backend.xmpp"))) return;
        XMPPTCPConnection c = null;
        try {
            XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(System.getProperty("chatapp.xmppDomain", "localhost"))
                    .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(SSLContext.getDefault())
                    .setConnectTimeout(5000).build();
            c = new XMPPTCPConnection(conf);
            c.connect();
            AccountManager am = AccountManager.getInstance(c);
            am.sensitiveOperationOverInsecureConnection(false);
            am.createAccount(Localpart.from(id), id);
            log("XMPP account " + id + " created");
        } catch (Exception e) {
            log("XMPP account " + id + " not created: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ---------- helpers ----------

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(404);
        return u;
    }

    private User byName(String userName) {
        if (userName == null) return null;
        for (User u : users.values()) if (u.userName.equalsIgnoreCase(userName.trim())) return u;
        return null;
    }

    private User byPhone(String phone) {
        if (phone == null || digits(phone).isEmpty()) return null;
        for (User u : users.values()) if (matches(u, phone)) return u;
        return null;
    }

    // a phone number given with or without the country code (or with a trunk 0) is this user's
    private static boolean matches(User u, String phone) {
        String d = digits(phone), full = digits(u.countryCode) + u.phone;
        return d.equals(full) || d.equals("00" + full) || d.replaceFirst("^0+", "").equals(u.phone);
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static String[] row(String[][] table, String id) {
        for (String[] r : table) if (r[0].equals(id)) return r;
        return null;
    }

    private String id() { return String.valueOf(nextId++); }

    private static long now() { return System.currentTimeMillis(); }

    static String date(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static String fmt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    private static String hash(String salt, String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // keeps a raw '+' (the app sends timezone=GMT+05:30 unencoded)
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JsonObject json(Req r) {
        if (r.json != null) return r.json;
        r.json = new JsonObject();
        if (r.body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } catch (Exception e) {
                throw new Fail(400);
            }
        }
        return r.json;
    }

    private static String str(Req r, String k) { return str(json(r), k); }

    private static String str(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject obj(JsonObject j, String k) {
        JsonElement e = j == null ? null : j.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    // builds an object from key/value pairs, leaving out null values
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof String) j.addProperty(k, (String) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
        }
        return j;
    }

    static void log(String s) { System.out.println("[backend] " + s); }
}
