/*
 * Stand-in for the app's PHP server, for tests only: it is not the real server. A small working
 * replacement on com.sun.net.httpserver with its state in memory, serving the paths and actions
 * that LocalApi sends. Point LocalApi.BASE_URL at url().
 */
package com.pellezo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStub {

    /** A refusal: becomes {"code":1,"msg":message,"data":null}. */
    static final class Refused extends Exception {
        final int status;
        Refused(String msg) { this(200, msg); }
        Refused(int status, String msg) { super(msg); this.status = status; }
    }

    /** One kind of record; ids count from 1. */
    static final class Table {
        final List<JSONObject> rows = new ArrayList<>();
        int next = 1;

        JSONObject add(JSONObject r) throws JSONException {
            r.put("id", next++);
            rows.add(r);
            return r;
        }

        JSONObject get(int id) throws Refused {
            for (JSONObject r : rows) if (r.optInt("id") == id) return r;
            throw new Refused("记录不存在");
        }

        void del(int id) throws Refused { rows.remove(get(id)); }
    }

    /** A request's fields (query, url-encoded body or multipart text parts) and files. */
    static final class Req {
        final Map<String, String> f = new HashMap<>();
        final Map<String, List<String[]>> files = new HashMap<>();   // part -> {filename, bytes as ISO-8859-1}
        String header;

        String s(String k) { String v = f.get(k); return v == null ? "" : v; }
        int i(String k) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
    }

    private final HttpServer http;
    private final Table notices = new Table(), categories = new Table(), links = new Table(), quick = new Table(),
        posts = new Table(), postCats = new Table(), users = new Table(), comments = new Table(), notes = new Table();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> favorites = new HashSet<>();          // "uid:postId"
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, byte[]> kept = new LinkedHashMap<>(); // uploaded files by kept name
    private final JSONObject version = new JSONObject();

    private ServerStub(HttpServer http) throws JSONException {
        this.http = http;
        for (String k : new String[] { "apk_url", "cert_md5", "note", "dl_url" }) version.put(k, "");
        version.put("latest_code", 0).put("min_code", 0);
    }

    /** Starts on 127.0.0.1 with a free port. */
    public static ServerStub start() throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServerStub s;
        try { s = new ServerStub(h); } catch (JSONException e) { throw new IOException(e); }
        h.createContext("/", s::handle);
        h.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            Req r = read(ex);
            Object data;
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/api/get_data.php": data = home(); break;
                case "/api/admin.php": data = admin(r.s("act"), r); break;
                case "/api/community.php": data = community(r.s("action"), r); break;
                case "/api/update.php": data = update(r.s("action"), r); break;
                case "/upload_apk.php": data = uploadApk(r); break;
                default: throw new Refused(404, "未知接口");
            }
            reply.put("code", 0).put("msg", "ok").put("data", data == null ? JSONObject.NULL : data);
        } catch (Refused e) {
            status = e.status;
            put(reply, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 500;
            put(reply, e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static void put(JSONObject reply, String msg) {
        try { reply.put("code", 1).put("msg", msg).put("data", JSONObject.NULL); } catch (JSONException ignored) { }
    }

    // ---------------------------------------------------------------- requests

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.header = ex.getRequestHeaders().getFirst("X-Token");
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, r.f);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return r;
        if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
        else form(new String(body, StandardCharsets.UTF_8), r.f);
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Bytes are carried as ISO-8859-1 text, which maps each byte to one char and back. */
    private static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep), content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name == null) continue;
            if (filename == null) {
                r.f.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                r.files.computeIfAbsent(name, k -> new ArrayList<>()).add(new String[] { filename, content });
            }
        }
    }

    private static String attr(String head, String key) {
        int p = head.indexOf("; " + key + "=\"");
        if (p < 0) return null;
        int start = p + key.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject rec(Req r, String... fields) throws JSONException { return set(new JSONObject(), r, fields); }

    /** Copies fields into the record: those named with a leading '#' as numbers. */
    private static JSONObject set(JSONObject rec, Req r, String... fields) throws JSONException {
        for (String k : fields) {
            if (k.startsWith("#")) rec.put(k.substring(1), r.i(k.substring(1)));
            else rec.put(k, r.s(k));
        }
        return rec;
    }

    private static JSONArray sorted(List<JSONObject> rows, Comparator<JSONObject> order) {
        List<JSONObject> copy = new ArrayList<>(rows);
        copy.sort(order);
        return new JSONArray(copy);
    }

    private static final Comparator<JSONObject> BY_SORT =
        Comparator.<JSONObject>comparingInt(o -> o.optInt("sort")).thenComparingInt(o -> o.optInt("id"));
    private static final Comparator<JSONObject> NEWEST = Comparator.<JSONObject>comparingInt(o -> -o.optInt("id"));

    private static JSONArray where(Table t, String field, int value, Comparator<JSONObject> order) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : t.rows) if (o.optInt(field) == value) out.add(o);
        return sorted(out, order);
    }

    private JSONObject user(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
            .put("nickname", u.getString("nickname")).put("can_comment", u.getInt("can_comment"));
    }

    private JSONObject byName(String username) {
        for (JSONObject u : users.rows) if (u.optString("username").equals(username)) return u;
        return null;
    }

    private JSONObject me(Req r) throws Refused {
        String t = r.f.containsKey("token") ? r.s("token") : r.header;
        Integer uid = t == null ? null : tokens.get(t);
        try {
            if (uid != null) return users.get(uid);
        } catch (Refused gone) { /* the user was deleted */ }
        throw new Refused("请先登录");
    }

    private static int[] ids(String s) {
        return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    // ---------------------------------------------------------------- get_data.php

    private JSONObject home() throws JSONException {
        JSONArray cats = new JSONArray();
        JSONArray sortedCats = sorted(categories.rows, BY_SORT);
        for (int i = 0; i < sortedCats.length(); i++) {
            JSONObject c = new JSONObject(sortedCats.getJSONObject(i).toString());
            List<JSONObject> visible = new ArrayList<>();
            for (JSONObject l : links.rows) if (l.getInt("category") == c.getInt("id") && l.getInt("hidden") == 0) visible.add(l);
            cats.put(c.put("links", sorted(visible, BY_SORT)));
        }
        String tab = settings.get("notice_tab_name");
        return new JSONObject().put("notices", sorted(notices.rows, BY_SORT)).put("categories", cats)
            .put("quick", sorted(quick.rows, BY_SORT)).put("noticeTabName", tab == null ? "" : tab);
    }

    // ---------------------------------------------------------------- admin.php

    private Object admin(String act, Req r) throws Refused, JSONException {
        switch (act) {
            case "notice_list": return sorted(notices.rows, BY_SORT);
            case "notice_save": return save(notices, r, "title", "content", "date", "#pinned", "#sort");
            case "notice_del": notices.del(r.i("id")); return null;
            case "category_list": return sorted(categories.rows, BY_SORT);
            case "category_add": return categories.add(rec(r, "name", "#sort"));
            case "category_update": return set(categories.get(r.i("id")), r, "name", "#sort");
            case "category_del": categories.del(r.i("id")); return null;
            case "links_all": return sorted(links.rows, BY_SORT);
            case "link_save": return save(links, r, "#category", "name", "url", "#sort", "#hidden");
            case "link_hidden": return set(links.get(r.i("id")), r, "#hidden");
            case "link_del": links.del(r.i("id")); return null;
            case "links_batch_del": for (int id : ids(r.s("ids"))) links.del(id); return null;
            case "links_batch_move": for (int id : ids(r.s("ids"))) set(links.get(id), r, "#category"); return null;
            case "quick_list": return sorted(quick.rows, BY_SORT);
            case "quick_save": return save(quick, r, "name", "url", "#sort");
            case "quick_del": quick.del(r.i("id")); return null;
            case "post_update": return set(posts.get(r.i("id")), r, "title", "content", "#category");
            case "post_del": posts.del(r.i("id")); return null;
            case "post_move": return set(posts.get(r.i("id")), r, "#category");
            case "post_pin": return set(posts.get(r.i("id")), r, "#pinned", "#sort");
            case "post_cat_list": return sorted(postCats.rows, BY_SORT);
            case "post_cat_add": return postCats.add(rec(r, "name", "#sort", "#force_image"));
            case "post_cat_update": return set(postCats.get(r.i("id")), r, "name", "#sort", "#force_image");
            case "post_cat_del": postCats.del(r.i("id")); return null;
            case "comment_del": comments.del(r.i("id")); return null;
            case "setting_save": settings.put(r.s("key"), r.s("value")); return null;
            default: return account(act, r);
        }
    }

    /** id 0 adds a record, another id updates that one. */
    private static JSONObject save(Table t, Req r, String... fields) throws Refused, JSONException {
        return r.i("id") == 0 ? t.add(rec(r, fields)) : set(t.get(r.i("id")), r, fields);
    }

    private Object account(String act, Req r) throws Refused, JSONException {
        switch (act) {
            case "user_register_with_mibao": {
                String name = r.s("username");
                if (name.isEmpty() || r.s("password").isEmpty()) throw new Refused("用户名和密码不能为空");
                if (byName(name) != null) throw new Refused("用户名已存在");
                JSONObject u = rec(r, "username", "password", "mibao");
                u.put("nickname", r.s("nickname").isEmpty() ? name : r.s("nickname")).put("can_comment", 1);
                return user(users.add(u));
            }
            case "user_login": {
                JSONObject u = byName(r.s("username"));
                if (u == null || !u.getString("password").equals(r.s("password"))) throw new Refused("用户名或密码错误");
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.getInt("id"));
                return user(u).put("token", token);
            }
            case "me": return user(me(r));
            case "user_get": return user(users.get(r.i("uid")));
            case "user_list": {
                String kw = r.s("kw");
                JSONArray out = new JSONArray();
                for (JSONObject u : users.rows) {
                    boolean hit = kw.isEmpty() || ("uid".equals(r.s("by")) ? String.valueOf(u.getInt("id")).equals(kw)
                        : u.getString("username").contains(kw) || u.getString("nickname").contains(kw));
                    if (hit) out.put(user(u));
                }
                return out;
            }
            case "user_del": users.del(r.i("uid")); return null;
            case "user_reset_pwd": users.get(r.i("uid")).put("password", r.s("password")); return null;
            case "user_comment_perm": {
                JSONObject u = users.get(r.i("uid"));
                return user(u.put("can_comment", 1 - u.getInt("can_comment")));
            }
            case "user_update_nick": return user(me(r).put("nickname", r.s("nickname")));
            case "user_update_username": {
                JSONObject u = me(r), other = byName(r.s("username"));
                if (r.s("username").isEmpty() || (other != null && other != u)) throw new Refused("用户名已存在");
                return user(u.put("username", r.s("username")));
            }
            case "user_change_pwd": {
                JSONObject u = me(r);
                if (!u.getString("password").equals(r.s("old_password"))) throw new Refused("原密码错误");
                u.put("password", r.s("new_password"));
                return null;
            }
            case "set_mibao": me(r).put("mibao", r.s("mibao")); return null;
            case "reset_pwd_by_mibao": {
                JSONObject u = byName(r.s("username"));
                if (u == null || u.getString("mibao").isEmpty() || !u.getString("mibao").equals(r.s("mibao")))
                    throw new Refused("密保错误");
                u.put("password", r.s("new_password"));
                return null;
            }
            default: throw new Refused(404, "未知操作");
        }
    }

    // ---------------------------------------------------------------- community.php

    private Object community(String action, Req r) throws Refused, JSONException {
        switch (action) {
            case "list": return feed(r.i("category"), "");
            case "search": return feed(r.i("category"), r.s("keyword"));
            case "detail": {
                JSONObject p = new JSONObject(posts.get(r.i("id")).toString());
                return p.put("comments", where(comments, "post_id", p.getInt("id"), Comparator.comparingInt(o -> o.optInt("id"))));
            }
            case "create_post": return createPost(me(r), r);
            case "my_posts": return where(posts, "uid", me(r).getInt("id"), NEWEST);
            case "my_comments": return where(comments, "uid", me(r).getInt("id"), NEWEST);
            case "my_favorites": return favoritesOf(me(r).getInt("id"));
            case "user_posts": return where(posts, "uid", r.i("uid"), NEWEST);
            case "user_favorites": return favoritesOf(r.i("uid"));
            case "post_favorite": {
                String key = me(r).getInt("id") + ":" + posts.get(r.i("post_id")).getInt("id");
                boolean on = !favorites.remove(key);
                if (on) favorites.add(key);
                return new JSONObject().put("favorited", on);
            }
            case "create_comment": return createComment(me(r), r);
            case "notifications": return where(notes, "uid", me(r).getInt("id"), NEWEST);
            case "notification_unread": {
                int n = 0, uid = me(r).getInt("id");
                for (JSONObject o : notes.rows) if (o.getInt("uid") == uid && o.getInt("read") == 0) n++;
                return new JSONObject().put("count", n);
            }
            case "notification_read": {
                int uid = me(r).getInt("id");
                if (r.f.containsKey("id")) {
                    JSONObject o = notes.get(r.i("id"));
                    if (o.getInt("uid") != uid) throw new Refused("记录不存在");
                    o.put("read", 1);
                } else {
                    for (JSONObject o : notes.rows) if (o.getInt("uid") == uid) o.put("read", 1);
                }
                return null;
            }
            default: throw new Refused(404, "未知操作");
        }
    }

    /** Posts of a category (0 all) whose title or content holds the keyword: pinned first by sort, then newest. */
    private JSONArray feed(int category, String keyword) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : posts.rows) {
            if (category != 0 && p.optInt("category") != category) continue;
            if (!p.optString("title").contains(keyword) && !p.optString("content").contains(keyword)) continue;
            out.add(p);
        }
        return sorted(out, Comparator.<JSONObject>comparingInt(p -> -p.optInt("pinned"))
            .thenComparingInt(p -> p.optInt("pinned") == 1 ? p.optInt("sort") : 0).thenComparing(NEWEST));
    }

    private JSONArray favoritesOf(int uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : posts.rows) if (favorites.contains(uid + ":" + p.optInt("id"))) out.add(p);
        return sorted(out, NEWEST);
    }

    private JSONObject createPost(JSONObject u, Req r) throws Refused, JSONException {
        if (r.s("title").trim().isEmpty() || r.s("content").trim().isEmpty()) throw new Refused("标题和内容不能为空");
        List<String[]> files = r.files.getOrDefault("images[]", new ArrayList<>());
        for (JSONObject c : postCats.rows)
            if (c.getInt("id") == r.i("category") && c.getInt("force_image") == 1 && files.isEmpty())
                throw new Refused("该分类必须上传图片");
        JSONArray images = new JSONArray();
        for (String[] file : files) images.put(keep(file));
        JSONObject p = rec(r, "title", "content", "#category");
        p.put("uid", u.getInt("id")).put("nickname", u.getString("nickname")).put("images", images)
            .put("pinned", 0).put("sort", 0).put("created", System.currentTimeMillis() / 1000);
        return posts.add(p);
    }

    private JSONObject createComment(JSONObject u, Req r) throws Refused, JSONException {
        if (r.s("content").trim().isEmpty()) throw new Refused("评论内容不能为空");
        if (u.getInt("can_comment") == 0) throw new Refused("你已被禁止评论");
        JSONObject post = posts.get(r.i("post_id"));
        Set<Integer> notify = new HashSet<>();
        notify.add(post.getInt("uid"));
        if (r.i("reply_to") > 0) notify.add(comments.get(r.i("reply_to")).getInt("uid"));
        JSONObject c = rec(r, "#post_id", "#reply_to", "content");
        c.put("uid", u.getInt("id")).put("nickname", u.getString("nickname")).put("created", System.currentTimeMillis() / 1000);
        comments.add(c);
        notify.remove(u.getInt("id"));
        for (int uid : notify) {
            notes.add(new JSONObject().put("uid", uid).put("post_id", post.getInt("id")).put("comment_id", c.getInt("id"))
                .put("from", u.getString("nickname")).put("content", c.getString("content")).put("read", 0)
                .put("created", c.getLong("created")));
        }
        return c;
    }

    // ---------------------------------------------------------------- update.php, upload_apk.php

    private Object update(String action, Req r) throws Refused, JSONException {
        switch (action) {
            case "check": return version;
            case "save":
                set(version, r, "#latest_code", "#min_code", "apk_url", "cert_md5", "note", "dl_url");
                return version;
            case "save_dl": return set(version, r, "dl_url");
            default: throw new Refused(404, "未知操作");
        }
    }

    private Object uploadApk(Req r) throws Refused, JSONException {
        List<String[]> files = r.files.get("file");
        if (files == null || files.isEmpty()) throw new Refused("没有收到文件");
        String name = keep(files.get(0));
        return new JSONObject().put("name", name).put("size", kept.get(name).length);
    }

    /** Keeps an uploaded file under a name of its own; returns that name. */
    private String keep(String[] file) {
        String name = (kept.size() + 1) + "_" + file[0];
        kept.put(name, file[1].getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }
}
