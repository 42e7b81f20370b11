/*
 * Stand-in for the iPortal server, which can't be had: a small HTTP server on 127.0.0.1 that answers
 * every call the app makes. Its state is kept in memory, seeded from seed.json beside this file
 * ("{base}" there becomes the server's own address). It speaks HTTP over a plain ServerSocket,
 * because com.sun.net.httpserver rewrites header names ("loginErrCode" would reach the app as
 * "Loginerrcode"). Run alone from the project folder: main(port), default 8765.
 */
package iportal.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's HTTP calls from a JSON document read once from seed.json and then changed in
 * memory, so sessions, codes, photos, read marks and edits last only while the process runs, and
 * each new instance starts again from the seed. One background thread accepts connections and
 * handles each one under the instance lock, so requests are served strictly one after another.
 * Each reply closes its connection, and a request body is read only by its Content-Length, unlike
 * HTTP/1.1 servers that follow the standard, which keep connections open and accept chunked
 * bodies.
 */
public class StandInServer {
    /** The folder of seed.json and head.png, from the project folder. */
    static final File DIR = new File("stubs/server/iportal/standin");
    /** Calls answered without a session; every other call answers 401 without one. */
    static final Set<String> OPEN = new HashSet<String>(Arrays.asList("login/code", "login", "login/edit",
            "login/edit/save", "login/edit/result", "logout", "setting/receive/get", "msg/box", "msg/sessions",
            "msg/list", "msg/delete", "head/icon", "head/normal", "app/page"));

    public final String base;
    /** The whole state: the seed, changed in place by the calls. */
    public final JSONObject db;
    /** Session id (the JSESSIONID cookie) to user id. */
    public final Map<String, Long> sessions = new HashMap<String, Long>();
    /** The last login code issued per phone number. */
    public final Map<String, String> codes = new HashMap<String, String>();
    /** Uploaded head photos by user id. */
    public final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();
    /** The path of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** "owner|messageId" of the messages an owner has read, or deleted from his view. */
    private final Set<String> read = new HashSet<String>(), deleted = new HashSet<String>();
    private final ServerSocket socket;
    private final Random random = new Random();
    private int lastId = 1000;

    /** Starts on port (0: a free one) with fresh seed state. */
    public StandInServer(int port) throws IOException {
        // Bound to the loopback address only, so only clients on the same machine can reach it.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        String seed = new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), UTF_8);
        try {
            db = new JSONObject(seed.replace("{base}", base));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    // The try-with-resources closes the client socket after a single reply, so a
                    // client that tries to reuse the connection for a second request has to open a
                    // new one.
                    try (Socket s = socket.accept()) {
                        if (socket.isClosed()) {
                            break; // stopped while this call was coming in: it gets no answer
                        }
                        s.setSoTimeout(10000);
                        serve(s);
                    } catch (IOException e) {
                        // the socket was closed, or a client went away
                    }
                }
            }
        }, "standin").start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("iPortal stand-in server at " + server.base);
    }

    private static class Req {
        String path, sid;
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        JSONObject me;
        int status = 200;
        String type = "application/json; charset=UTF-8";
        final List<String> headers = new ArrayList<String>();

        String p(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }
    }

    private synchronized void serve(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String[] line = readLine(in).split(" ");
        Map<String, String> head = new HashMap<String, String>();
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            head.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
        }
        // Only Content-Length is honoured. A body sent with chunked transfer encoding and no
        // Content-Length is read as zero bytes, so its form fields never reach the handlers.
        byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
        URI uri = URI.create(line[1]);
        Req r = new Req();
        r.path = uri.getPath().substring(1);
        requests.add(r.path);
        form(uri.getRawQuery(), r.p);
        String type = head.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        } else {
            form(new String(body, UTF_8), r.p);
        }
        Matcher cookie = Pattern.compile("JSESSIONID=([^;]*)").matcher(head.getOrDefault("cookie", ""));
        r.sid = cookie.find() ? cookie.group(1) : "";
        Object out;
        try {
            Long id = sessions.get(r.sid);
            r.me = id == null ? null : user(id);
            if (r.me == null && !OPEN.contains(r.path)) {
                r.status = 401;
                out = fail("未登录");
            } else {
                out = dispatch(r);
            }
        } catch (Exception e) {
            r.status = 500;
            out = "{\"result\":\"0\",\"reason\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
        // Apart from 200, 302 and 401, every status is sent with the reason phrase "Error". For
        // example, 404 and 500 do not carry the standard "Not Found" and "Internal Server Error"
        // phrases.
        StringBuilder reply = new StringBuilder("HTTP/1.1 " + r.status + " "
                + (r.status == 200 ? "OK" : r.status == 302 ? "Found" : r.status == 401 ? "Unauthorized" : "Error") + "\r\n");
        for (String h : r.headers) {
            reply.append(h).append("\r\n");
        }
        reply.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(bytes.length)
                .append("\r\nConnection: close\r\n\r\n");
        OutputStream os = s.getOutputStream();
        os.write(reply.toString().getBytes(UTF_8));
        os.write(bytes);
        os.flush();
    }

    private Object dispatch(Req r) throws Exception {
        switch (r.path) {
            case "login/code": return loginCode(r);
            case "login": return login(r);
            case "login/edit": return html(r, editPage(r.p("username")));
            case "login/edit/save": return editSave(r);
            case "login/edit/result": return html(r, "<h3>" + ("success".equals(r.p("r")) ? "信息已保存" : "请重新登录") + "</h3>");
            case "logout": sessions.remove(r.sid); return ok();
            case "user/current": return ok(current(r.me));
            case "system/config": return ok(new JSONObject(db.getJSONObject("config").toString()).put("userType", r.me.getString("type")));
            case "contact/all": return ok(contacts(r.me));
            case "user/remark": r.me.getJSONObject("remarks").put(r.p("userId"), r.p("remark")); return ok();
            case "user/attribute/mine": return ok(attributes(r.me, r.me));
            case "user/attribute/show": return show(r);
            case "user/attribute/update": return update(r);
            case "user/attribute/auth": return ok(new JSONObject().put("shares", db.getJSONArray("shares")));
            case "user/photo": return photo(r);
            case "user/mobile": r.me.put("mobileId", r.p("mobileId")); return ok();
            case "setting/warn/get": return ok(r.me.getJSONObject("warn"));
            case "setting/warn/save": r.me.getJSONObject("warn").put(r.p("act"), r.p("type")); return ok();
            case "setting/receive/save": r.me.put("receiveConfig", r.p("receiveConfig")); return ok();
            case "setting/receive/get": return receiveConfig(r);
            case "msg/box": return box(r);
            case "msg/sessions": return ok(conversations(r.p("ownerId")));
            case "msg/list": return ok(history(r));
            case "msg/send": return send(r);
            case "msg/delete": return delete(r);
            case "app/default": return ok(db.getJSONArray("apps"));
            case "app/install": r.me.put("apps", r.p("appIds")); return ok();
            case "app/page": return html(r, "<h3>" + find(db.getJSONArray("apps"), r.p("id")).getString("name") + "</h3>");
            case "head/icon":
            case "head/normal": return head(r);
            default: r.status = 404; return fail("没有这个接口");
        }
    }

    // ---- login

    private JSONObject loginCode(Req r) throws JSONException {
        if (byPhone(r.p("username")) == null) {
            return fail("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(r.p("username"), code);
        return ok().put("code", code);
    }

    private JSONObject login(Req r) throws JSONException {
        JSONObject u = byPhone(r.p("username"));
        String status = u == null ? "" : u.getString("status");
        String err = u == null || !r.p("password").equals(codes.get(r.p("username"))) ? "20001"
                : status.equals("disabled") ? "20005" : status.equals("first") ? "20003" : null;
        if (err != null) {
            r.status = 401;
            r.headers.add("loginErrCode: " + err);
            if (err.equals("20003")) {
                r.headers.add("actionUrl: " + base + "login/edit?username=" + r.p("username"));
            }
            return fail("登录失败");
        }
        String sid = new BigInteger(64, random).toString(16) + Long.toHexString(System.nanoTime());
        sessions.put(sid, id(u));
        r.headers.add("Set-Cookie: JSESSIONID=" + sid + "; Path=/");
        return ok();
    }

    private String editPage(String phone) throws JSONException {
        JSONObject u = byPhone(phone);
        return "<form method=\"post\" action=\"" + base + "login/edit/save\"><h3>首次登录，请确认您的信息</h3>"
                + "<input type=\"hidden\" name=\"username\" value=\"" + phone + "\">姓名 <input name=\"name\" value=\""
                + (u == null ? "" : attr(u, "userName")) + "\"><br><input type=\"submit\" value=\"保存\"></form>";
    }

    /** Marks the user's information as edited, so the next login passes, and shows the result page. */
    private String editSave(Req r) throws JSONException {
        JSONObject u = byPhone(r.p("username"));
        if (u != null) {
            u.put("status", "active");
            if (r.p("name").length() > 0) {
                attrObj(u, "userName").put("value", r.p("name"));
            }
        }
        r.status = 302;
        r.headers.add("Location: " + base + "login/edit/result?r=" + (u == null ? "reLogin" : "success"));
        return "";
    }

    // ---- users

    private JSONObject current(JSONObject u) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(u.getString("phone").getBytes(UTF_8));
        return new JSONObject().put("userId", String.valueOf(id(u))).put("username", attr(u, "userName"))
                .put("sex", attr(u, "Gender")).put("type", u.getString("type")).put("receiveConfig", u.getString("receiveConfig"))
                .put("mobilePhone", attr(u, "mobilePhone")).put("telephone", attr(u, "ContactTel"))
                .put("dormitory", attr(u, "dormitory")).put("Field4", attr(u, "Field4")).put("email", attr(u, "Email"))
                .put("hasPhoto", u.getString("hasPhoto")).put("isActivated", u.getString("isActivated"))
                .put("device", String.format("%032x", new BigInteger(1, md5))).put("uxid", u.getString("uxid"));
    }

    private JSONObject contacts(JSONObject me) throws JSONException {
        JSONArray users = new JSONArray();
        for (JSONObject u : each(db.getJSONArray("users"))) {
            users.put(new JSONObject().put("id", id(u)).put("userName", attr(u, "userName")).put("pinyin", u.getString("pinyin"))
                    .put("sex", attr(u, "Gender")).put("mobilePhone", seen(u, "mobilePhone", me))
                    .put("telephone", seen(u, "ContactTel", me)).put("dormitoryTel", seen(u, "dormitoryTel", me))
                    .put("field4", seen(u, "Field4", me)).put("email", seen(u, "Email", me))
                    .put("selfIntroduce", seen(u, "selfIntro", me)).put("dormitoryAddr", seen(u, "dormitory", me))
                    .put("hasPhoto", u.getString("hasPhoto")).put("isActivated", u.getString("isActivated")));
        }
        return new JSONObject().put("topOrgs", db.getString("topOrgs")).put("depts", db.getJSONArray("depts"))
                .put("users", users).put("deptUsers", db.getJSONArray("deptUsers"));
    }

    private JSONObject show(Req r) throws JSONException {
        JSONObject u = user(Long.parseLong(r.p("userId")));
        return u == null ? fail("用户不存在") : ok(attributes(u, r.me));
    }

    /** u's attributes and entries that viewer may see; name and sex are always seen. */
    private JSONObject attributes(JSONObject u, JSONObject viewer) throws JSONException {
        JSONArray normal = new JSONArray();
        JSONObject names = db.getJSONObject("attrNames"), attrs = u.getJSONObject("attrs");
        for (Iterator<String> it = names.keys(); it.hasNext();) {
            String id = it.next();
            JSONObject a = attrs.optJSONObject(id);
            if (a != null && (id.equals("userName") || id.equals("Gender") || visible(u, a.getString("shares"), viewer))) {
                normal.put(entry(id, names.getString(id), a));
            }
        }
        JSONObject data = new JSONObject().put("normal", normal).put("phone", new JSONArray()).put("mail", new JSONArray())
                .put("im", new JSONArray());
        for (JSONObject e : each(u.getJSONArray("entries"))) {
            if (visible(u, e.getString("shares"), viewer)) {
                data.getJSONArray(e.getString("type")).put(entry(e.getString("id"), e.getString("name"), e));
            }
        }
        String remark = viewer.getJSONObject("remarks").optString(String.valueOf(id(u)), null);
        if (remark != null) {
            data.put("remark", remark);
        }
        return data.put("isActivated", u.getString("isActivated")).put("hasPhoto", u.getString("hasPhoto"));
    }

    private static JSONObject entry(String id, String name, JSONObject a) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("value", a.getString("value"))
                .put("shares", new JSONArray(Arrays.asList(a.getString("shares").split(","))));
    }

    /** Saves name, gender, self-introduction or dormitory, or with "id" one entry (added, changed or deleted). */
    private JSONObject update(Req r) throws JSONException {
        String shares = r.p.get("shares");
        if (r.p.containsKey("id")) {
            String id = r.p("id");
            boolean delete = "1".equals(r.p("delete"));
            JSONArray entries = r.me.getJSONArray("entries");
            if (r.me.getJSONObject("attrs").has(id)) {
                set(attrObj(r.me, id), delete ? "" : r.p("value"), shares);
            } else if (delete) {
                entries.remove(each(entries).indexOf(find(entries, id)));
            } else if (!Arrays.asList("phone", "mail", "im").contains(r.p("type"))) {
                return fail("类型错误");
            } else {
                JSONObject e = find(entries, id);
                if (e == null) {
                    entries.put(e = new JSONObject().put("id", "e" + ++lastId).put("type", r.p("type")));
                }
                set(e.put("name", r.p("name")), r.p("value"), shares);
            }
            return ok();
        }
        String[][] fields = {{"name", "userName"}, {"gender", "Gender"}, {"selfIntro", "selfIntro"}, {"dormitory", "dormitory"}};
        for (String[] f : fields) {
            if (r.p.containsKey(f[0])) {
                set(attrObj(r.me, f[1]), r.p(f[0]), f[0].equals("name") ? null : shares);
            }
        }
        return ok();
    }

    private static void set(JSONObject a, String value, String shares) throws JSONException {
        a.put("value", value);
        if (shares != null) {
            a.put("shares", shares);
        }
    }

    private JSONObject photo(Req r) throws JSONException {
        if (r.files.get("file") == null) {
            return fail("没有收到图片");
        }
        photos.put(id(r.me), r.files.get("file"));
        r.me.put("hasPhoto", "1");
        return ok();
    }

    private Object head(Req r) throws IOException {
        byte[] photo = photos.get(Long.parseLong(r.p("userId")));
        r.type = photo != null ? "image/jpeg" : "image/png";
        return photo != null ? photo : Files.readAllBytes(new File(DIR, "head.png").toPath());
    }

    private JSONObject receiveConfig(Req r) throws JSONException {
        JSONObject u = user(Long.parseLong(r.p("userId")));
        return u == null ? fail("用户不存在") : ok(new JSONObject().put("receiveConfig", u.getString("receiveConfig")));
    }

    /** Whether viewer sees a value of owner shared with shares (a all, t teachers, c the same class). */
    private boolean visible(JSONObject owner, String shares, JSONObject viewer) throws JSONException {
        List<String> s = Arrays.asList(shares.split(","));
        return owner == viewer || s.contains("a") || s.contains("t") && viewer.getString("type").equals("teacher")
                || s.contains("c") && !Collections.disjoint(depts(owner), depts(viewer));
    }

    /** The value viewer sees, or null (the key is left out) when it is empty or not shared with viewer. */
    private String seen(JSONObject u, String id, JSONObject viewer) throws JSONException {
        JSONObject a = u.getJSONObject("attrs").optJSONObject(id);
        return a != null && visible(u, a.getString("shares"), viewer) && a.getString("value").length() > 0
                ? a.getString("value") : null;
    }

    private Set<Long> depts(JSONObject u) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        for (JSONObject du : each(db.getJSONArray("deptUsers"))) {
            if (du.getLong("userId") == id(u)) {
                ids.add(du.getLong("deptId"));
            }
        }
        return ids;
    }

    // ---- messages

    private JSONObject box(Req r) throws JSONException {
        JSONObject box = find(db.getJSONArray("boxes"), "b:" + r.p("boxId"));
        return box == null ? fail("没有这个消息盒子")
                : ok(new JSONObject().put("attributes", new JSONObject().put("im_box_appName", box.getString("appName"))));
    }

    /** The owner's conversations, newest first: unread count and last message each. */
    private JSONArray conversations(String owner) throws JSONException {
        Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
        Map<String, Integer> unread = new HashMap<String, Integer>();
        for (JSONObject m : mailbox(owner)) {
            String t = target(m, owner);
            if (!last.containsKey(t)) {
                last.put(t, m);
            }
            boolean in = !m.getString("from").equals(owner) && !read.contains(owner + "|" + m.getString("id"));
            unread.put(t, (unread.containsKey(t) ? unread.get(t) : 0) + (in ? 1 : 0));
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONObject> e : last.entrySet()) {
            data.put(new JSONObject().put("total", String.valueOf(unread.get(e.getKey())))
                    .put("isGroupBox", e.getKey().startsWith("g:") ? 1 : 0).put("lastMessage", view(e.getValue(), owner)));
        }
        return data;
    }

    /** A page of the conversation of ownerId with targetId, newest first, after messageId when given. */
    private JSONArray history(Req r) throws JSONException {
        String owner = r.p("ownerId"), cursor = r.p("messageId");
        int count = Integer.parseInt(r.p("count"));
        boolean started = cursor.isEmpty();
        JSONArray data = new JSONArray();
        for (JSONObject m : mailbox(owner)) {
            if (!target(m, owner).equals(r.p("targetId"))) {
                continue;
            }
            if (!started) {
                started = m.getString("id").equals(cursor);
            } else if (data.length() < count) {
                data.put(view(m, owner));
                read.add(owner + "|" + m.getString("id"));
            }
        }
        return data;
    }

    private JSONObject send(Req r) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject m = new JSONObject().put("id", "m" + ++lastId).put("from", "u:" + id(r.me)).put("to", r.p("targetId"))
                .put("contentType", r.p("contentType")).put("content", r.p("content"))
                .put("attributes", new JSONObject()).put("time", now);
        db.getJSONArray("messages").put(m);
        return ok(new JSONObject().put("messageId", m.getString("id")).put("timeStamp", String.valueOf(now)));
    }

    private JSONObject delete(Req r) {
        for (String id : r.p("messageId").split(",")) {
            deleted.add(r.p("ownerId") + "|" + id);
        }
        return ok();
    }

    /** The messages the owner sent or received (box messages to "*" reach everyone), newest first. */
    private List<JSONObject> mailbox(String owner) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject m : each(db.getJSONArray("messages"))) {
            String to = m.getString("to");
            JSONObject group = to.startsWith("g:") ? find(db.getJSONArray("groups"), to) : null;
            if (!deleted.contains(owner + "|" + m.getString("id")) && (m.getString("from").equals(owner) || to.equals(owner)
                    || to.equals("*") || group != null && group.getJSONArray("members").toString().contains("\"" + owner + "\""))) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("time"), a.optLong("time"));
            }
        });
        return list;
    }

    private static String target(JSONObject m, String owner) throws JSONException {
        String to = m.getString("to");
        return m.getString("from").equals(owner) || to.startsWith("g:") ? to : m.getString("from");
    }

    /** A message as the owner sees it; a group message from someone else comes from the group, with its speaker. */
    private JSONObject view(JSONObject m, String owner) throws JSONException {
        String from = m.getString("from"), to = m.getString("to");
        boolean out = from.equals(owner);
        JSONObject attrs = new JSONObject(m.getJSONObject("attributes").toString());
        if (to.startsWith("g:") && !out) {
            attrs.put("sys_groupMsg_speakerId", from).put("sys_groupMsg_speakerName", name(from));
            from = to;
        }
        if (!out) {
            to = owner;
        }
        return new JSONObject().put("messageId", m.getString("id")).put("content", String.valueOf(m.get("content")))
                .put("contentType", m.getString("contentType")).put("businessType", m.optString("businessType", "null"))
                .put("isRecent", "0").put("inout", out ? "1" : "0").put("fromUserId", from).put("fromName", name(from))
                .put("toUserId", to).put("toUserName", name(to)).put("timeStamp", m.getString("time")).put("attributes", attrs);
    }

    private String name(String address) throws JSONException {
        if (address.startsWith("u:")) {
            JSONObject u = user(Long.parseLong(address.substring(2)));
            return u == null ? "" : attr(u, "userName");
        }
        JSONObject o = find(db.getJSONArray(address.startsWith("g:") ? "groups" : "boxes"), address);
        return o == null ? "" : o.getString("name");
    }

    // ---- helpers

    private JSONObject user(long id) throws JSONException {
        return find(db.getJSONArray("users"), String.valueOf(id));
    }

    private JSONObject byPhone(String phone) throws JSONException {
        for (JSONObject u : each(db.getJSONArray("users"))) {
            if (u.getString("phone").equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static long id(JSONObject u) throws JSONException {
        return u.getLong("id");
    }

    private static String attr(JSONObject u, String id) throws JSONException {
        JSONObject a = u.getJSONObject("attrs").optJSONObject(id);
        return a == null ? "" : a.getString("value");
    }

    private static JSONObject attrObj(JSONObject u, String id) throws JSONException {
        JSONObject attrs = u.getJSONObject("attrs");
        if (!attrs.has(id)) {
            attrs.put(id, new JSONObject().put("value", "").put("shares", ""));
        }
        return attrs.getJSONObject(id);
    }

    /** The element of array whose "id" reads as id. */
    private static JSONObject find(JSONArray array, String id) throws JSONException {
        for (JSONObject o : each(array)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject ok() {
        return result("1", null, null);
    }

    private static JSONObject ok(Object data) {
        return result("1", null, data);
    }

    private static JSONObject fail(String reason) {
        return result("0", reason, null);
    }

    private static JSONObject result(String result, String reason, Object data) {
        try {
            return new JSONObject().put("result", result).putOpt("reason", reason).putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(Req r, String body) {
        r.type = "text/html; charset=UTF-8";
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>";
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (name.find()) {
                byte[] data = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) {
                    r.files.put(name.group(1), data);
                } else {
                    r.p.put(name.group(1), new String(data, UTF_8));
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.write(c);
        }
        return new String(line.toByteArray(), UTF_8).trim();
    }
}
