/*
 * Client-side gateway from the app to a remote PHP backend: each public method turns one action
 * into a single HTTP request and returns the server's JSON reply as a JSONObject. Requests go
 * through httpCall for form posts, httpGet for query-string reads and two multipart uploaders for
 * files. All of them prefix the shared mutable BASE_URL and send the shared TOKEN as an X-Token
 * header. Public methods catch everything, so failures of transport, parsing or runtime come back
 * as an object with code 1 and the fixed network message built by result. The calls block, so they
 * must run off the Android main thread; there the platform's network-on-main-thread exception is
 * caught and every call returns that error object.
 */
package com.pellezo.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used only through its static members; it keeps no per-instance state, and reassigning BASE_URL
 * or TOKEN affects the next request made from anywhere.
 */
public final class LocalApi {
    /**
     * The single user-facing text for every failure path, so a timeout, an unreachable host, an
     * HTTP error with an empty body and unparseable JSON all look the same to callers.
     */
    private static final String MSG_NETWORK = "服务器连接失败，请检查网络\n或联系管理员检查服务器状态";
    public static String BASE_URL = "https://server.example";

    // 登录令牌：登录成功后写入，每次请求都会带上
    public static String TOKEN = "";

    /**
     * Builds the uniform envelope {code, msg, data} that this class creates locally; a null data
     * is stored as JSONObject.NULL so the key is present in every envelope.
     */
    private static JSONObject result(int code, String msg, Object data) {
        JSONObject r = new JSONObject();
        try {
            r.put("code", code);
            r.put("msg", msg);
            r.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException ignored) {}
        return r;
    }

    /**
     * Code 0 with message "ok", the counterpart of err's code 1.
     */
    private static JSONObject ok(Object data) {
        return result(0, "ok", data);
    }

    /**
     * Error envelope with code 1 and a null data entry.
     */
    private static JSONObject err(String msg) {
        return result(1, msg, null);
    }

    /**
     * Shared fallback returned by every catch block in this class.
     */
    private static JSONObject safeErr() {
        return err(MSG_NETWORK);
    }

    // 捕获所有异常，返回错误对象给调用者
    public static JSONObject get_home(Context ctx) {
        // A bare GET, so the token travels only in the X-Token header; notice_tab_name reads the
        // same endpoint.
        try { return httpGet("/api/get_data.php"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notice_list(Context ctx) {
        // Admin actions share one endpoint and differ by the act field; pm builds the map and
        // httpCall posts it as a form, adding a token field when TOKEN is non-empty.
        try { return httpCall("/api/admin.php", pm("act", "notice_list")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notice_save(Context ctx, int id, String title, String content, String date, int pinned, int sort) {
        // Numeric arguments are sent as decimal text, e.g. pinned 1 and sort 10 become "1" and
        // "10"; a null title, content or date is sent as an empty value by httpCall.
        try { return httpCall("/api/admin.php", pm("act", "notice_save", "id", String.valueOf(id),
            "title", title, "content", content, "date", date, "pinned", String.valueOf(pinned), "sort", String.valueOf(sort))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notice_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "notice_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject category_list(Context ctx) {
        try { return httpCall("/api/admin.php", pm("act", "category_list")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject category_add(Context ctx, String name, int sort) {
        try { return httpCall("/api/admin.php", pm("act", "category_add", "name", name, "sort", String.valueOf(sort))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject category_update(Context ctx, int id, String name, Integer sort) {
        // A null sort is sent as "0"; without the check, String.valueOf on a null Integer would
        // produce "null".
        try { return httpCall("/api/admin.php", pm("act", "category_update", "id", String.valueOf(id), "name", name, "sort", String.valueOf(sort==null?0:sort))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject category_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "category_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject links_all(Context ctx) {
        try { return httpCall("/api/admin.php", pm("act", "links_all")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject link_save(Context ctx, int id, int category, String name, String url, int sort, int hidden) {
        try { return httpCall("/api/admin.php", pm("act", "link_save", "id", String.valueOf(id),
            "category", String.valueOf(category), "name", name, "url", url, "sort", String.valueOf(sort), "hidden", String.valueOf(hidden))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject link_hidden(Context ctx, int id, int hidden) {
        try { return httpCall("/api/admin.php", pm("act", "link_hidden", "id", String.valueOf(id), "hidden", String.valueOf(hidden))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject link_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "link_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    /**
     * ids is passed through verbatim as one form value; nothing here splits or checks it.
     */
    public static JSONObject links_batch_del(Context ctx, String ids) {
        try { return httpCall("/api/admin.php", pm("act", "links_batch_del", "ids", ids)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject links_batch_move(Context ctx, String ids, int category) {
        try { return httpCall("/api/admin.php", pm("act", "links_batch_move", "ids", ids, "category", String.valueOf(category))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject quick_list(Context ctx) {
        try { return httpCall("/api/admin.php", pm("act", "quick_list")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject quick_save(Context ctx, int id, String name, String url, int sort) {
        try { return httpCall("/api/admin.php", pm("act", "quick_save", "id", String.valueOf(id), "name", name, "url", url, "sort", String.valueOf(sort))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject quick_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "quick_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_list(Context ctx) {
        // Overload that asks for category 0.
        return post_list(ctx, 0);
    }
    public static JSONObject post_list(Context ctx, int categoryId) {
        // categoryId needs no encoding because an int renders only as digits and an optional minus
        // sign.
        try { return httpGet("/api/community.php?action=list&category=" + categoryId); } catch (Throwable t) { return safeErr(); }
    }

    public static JSONObject post_search(Context ctx, String keyword, int categoryId) {
        try {
            // A null keyword is searched as the empty string; URL encoding keeps spaces, '&' and
            // non-ASCII text from breaking the query, e.g. "a b&c" becomes "a+b%26c".
            String kw = keyword == null ? "" : keyword;
            return httpGet("/api/community.php?action=search&keyword=" + URLEncoder.encode(kw, "UTF-8") + "&category=" + categoryId);
        } catch (Throwable t) { return safeErr(); }
    }

    public static JSONObject my_posts(Context ctx) {
        // These personal lists rely on the X-Token header alone to identify the user, since
        // httpGet sends no token field.
        try { return httpGet("/api/community.php?action=my_posts"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject my_comments(Context ctx) {
        try { return httpGet("/api/community.php?action=my_comments"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notifications(Context ctx) {
        try { return httpGet("/api/community.php?action=notifications"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notification_unread(Context ctx) {
        try { return httpGet("/api/community.php?action=notification_unread"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notification_read(Context ctx) {
        // Marks notifications read with a plain GET; notification_read_one posts to the same
        // action with an id instead.
        try { return httpGet("/api/community.php?action=notification_read"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject notification_read_one(Context ctx, int id) {
        // Same action URL as notification_read, but the non-empty map makes httpCall send a POST,
        // so the server gets the action in the query and the id in the form body.
        try { return httpCall("/api/community.php?action=notification_read", pm("id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_save(Context ctx, int id, String author, String title, String content, JSONArray images) {
        // Delegates with category 0.
        return post_save(ctx, id, author, title, content, images, 0);
    }
    public static JSONObject post_save(Context ctx, int id, String author, String title, String content, JSONArray images, int categoryId) {
        try {
            // 管理员编辑：走 admin.php 的 post_update。
            // 正常发帖：走用户接口 create_post（带分类）。
            if (id > 0) {
                // With a positive id the images argument is not used; only title, content and
                // category reach the admin update.
                return httpCall("/api/admin.php", pm("act", "post_update", "id", String.valueOf(id), "title", title, "content", content, "category", String.valueOf(categoryId)));
            }
            // Collects only non-empty paths; optString with a "" default turns a missing index
            // into an empty string, which is dropped, e.g. ["/a.jpg", "", "/b.jpg"] yields two
            // paths.
            List<String> paths = new ArrayList<>();
            if (images != null) {
                for (int i = 0; i < images.length(); i++) {
                    String p = images.optString(i, "");
                    if (p != null && p.length() > 0) paths.add(p);
                }
            }
            // With no usable path the post goes out as an ordinary form, which also carries the
            // token field when TOKEN is set.
            if (paths.isEmpty()) {
                // 纯文本无图也走用户接口 create_post
                return httpCall("/api/community.php?action=create_post", pm("title", title, "content", content, "category", String.valueOf(categoryId)));
            }
            // postMultipart has no token-field step, so on this branch the token reaches the
            // server only through the X-Token header.
            Map<String, String> m = new HashMap<>();
            m.put("title", title);
            m.put("content", content);
            m.put("category", String.valueOf(categoryId));
            // Each existing file is sent as its own part under the field name images[].
            return postMultipart("/api/community.php?action=create_post", m, paths, "images");
        } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "post_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_move(Context ctx, int id, int categoryId) {
        try { return httpCall("/api/admin.php", pm("act", "post_move", "id", String.valueOf(id), "category", String.valueOf(categoryId))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_pin(Context ctx, int id, int pinned, int sort) {
        try { return httpCall("/api/admin.php", pm("act", "post_pin", "id", String.valueOf(id), "pinned", String.valueOf(pinned), "sort", String.valueOf(sort))); } catch (Throwable t) { return safeErr(); }
    }

    // 帖子分类管理
    public static JSONObject post_cat_list(Context ctx) {
        try { return httpCall("/api/admin.php", pm("act", "post_cat_list")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_cat_add(Context ctx, String name, int sort, int forceImage) {
        try { return httpCall("/api/admin.php", pm("act", "post_cat_add", "name", name, "sort", String.valueOf(sort), "force_image", String.valueOf(forceImage))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_cat_update(Context ctx, int id, String name, int sort, int forceImage) {
        try { return httpCall("/api/admin.php", pm("act", "post_cat_update", "id", String.valueOf(id), "name", name, "sort", String.valueOf(sort), "force_image", String.valueOf(forceImage))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_cat_del(Context ctx, int id) {
        try { return httpCall("/api/admin.php", pm("act", "post_cat_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_detail(Context ctx, int id) {
        try { return httpGet("/api/community.php?action=detail&id=" + id); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject post_favorite(Context ctx, int postId) {
        // The action rides in the query string while post_id goes in the POST body.
        try { return httpCall("/api/community.php?action=post_favorite", pm("post_id", String.valueOf(postId))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject my_favorites(Context ctx) {
        try { return httpGet("/api/community.php?action=my_favorites"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject comment_create(Context ctx, int postId, int parentId, String author, String content) {
        // Delegates with uid 0.
        return comment_create_v2(ctx, postId, parentId, author, content, 0);
    }
    public static JSONObject comment_create_v2(Context ctx, int postId, int parentId, String author, String content, int uid) {
        // parentId is sent under the form name reply_to.
        try { return httpCall("/api/community.php?action=create_comment", pm("post_id", String.valueOf(postId), "reply_to", String.valueOf(parentId), "content", content)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_register_with_mibao(Context ctx, String u, String p, String n, String mibao) {
        // A null nickname or answer is sent as an empty string here; a null username or password
        // also becomes empty inside httpCall.
        try { return httpCall("/api/admin.php", pm("act", "user_register_with_mibao", "username", u, "password", p, "nickname", n == null ? "" : n, "mibao", mibao == null ? "" : mibao)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_login(Context ctx, String u, String p) {
        // Returns the server reply unchanged; nothing in this class writes TOKEN, so storing any
        // token from the reply is the caller's job.
        try { return httpCall("/api/admin.php", pm("act", "user_login", "username", u, "password", p)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_me(Context ctx) {
        // Identifies the current user solely by the token that httpCall attaches.
        try { return httpCall("/api/admin.php", pm("act", "me")); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_get(Context ctx, int uid) {
        try { return httpCall("/api/admin.php", pm("act", "user_get", "uid", String.valueOf(uid))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_list(Context ctx, String kw, String by) {
        // A null keyword becomes empty and a null by becomes "name".
        try { return httpCall("/api/admin.php", pm("act", "user_list", "kw", kw == null ? "" : kw, "by", by == null ? "name" : by)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_del(Context ctx, int uid) {
        try { return httpCall("/api/admin.php", pm("act", "user_del", "uid", String.valueOf(uid))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_reset_pwd(Context ctx, int uid, String newPwd) {
        try { return httpCall("/api/admin.php", pm("act", "user_reset_pwd", "uid", String.valueOf(uid), "password", newPwd)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_comment_perm(Context ctx, int uid) {
        try { return httpCall("/api/admin.php", pm("act", "user_comment_perm", "uid", String.valueOf(uid))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_posts(Context ctx, int uid) {
        // uid is embedded in the query string as digits.
        try { return httpGet("/api/community.php?action=user_posts&uid=" + uid); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_favorites(Context ctx, int uid) {
        try { return httpGet("/api/community.php?action=user_favorites&uid=" + uid); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_update_nick(Context ctx, int uid, String nick) {
        try { return httpCall("/api/admin.php", pm("act", "user_update_nick", "nickname", nick == null ? "" : nick)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_update_username(Context ctx, int uid, String newU) {
        try { return httpCall("/api/admin.php", pm("act", "user_update_username", "username", newU == null ? "" : newU)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_change_pwd(Context ctx, int uid, String oldP, String newP) {
        try { return httpCall("/api/admin.php", pm("act", "user_change_pwd", "old_password", oldP == null ? "" : oldP, "new_password", newP == null ? "" : newP)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject user_set_mibao(Context ctx, String mibao) {
        try { return httpCall("/api/admin.php", pm("act", "set_mibao", "mibao", mibao == null ? "" : mibao)); } catch (Throwable t) { return safeErr(); }
    }
    // 忘记密码：通过用户名+密保重置密码（无需登录）
    public static JSONObject user_reset_pwd_by_mibao(Context ctx, String username, String mibao, String newPassword) {
        // Each null argument is sent as an empty string; if TOKEN is set, httpCall still attaches
        // it alongside these fields.
        try { return httpCall("/api/admin.php", pm("act", "reset_pwd_by_mibao",
                "username", username == null ? "" : username,
                "mibao", mibao == null ? "" : mibao,
                "new_password", newPassword == null ? "" : newPassword)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject comment_del(Context ctx, int uid, int id) {
        try { return httpCall("/api/admin.php", pm("act", "comment_del", "id", String.valueOf(id))); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject check_update(Context ctx) {
        // A GET on update.php whose reply passes through unchanged.
        try { return httpGet("/api/update.php?action=check"); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject version_save(Context ctx, int latest, int min, String url, String md5, String note, String dlUrl) {
        // Version codes go out as decimal text and each null string becomes empty, so the server
        // always receives all six fields.
        try { return httpCall("/api/update.php?action=save", pm("latest_code", String.valueOf(latest), "min_code", String.valueOf(min), "apk_url", url == null ? "" : url, "cert_md5", md5 == null ? "" : md5, "note", note == null ? "" : note, "dl_url", dlUrl == null ? "" : dlUrl)); } catch (Throwable t) { return safeErr(); }
    }
    public static JSONObject version_save_dl(Context ctx, String dlUrl) {
        try { return httpCall("/api/update.php?action=save_dl", pm("dl_url", dlUrl == null ? "" : dlUrl)); } catch (Throwable t) { return safeErr(); }
    }

    /* 公告页自定义名称：走首页接口的 data.noticeTabName */
    public static String notice_tab_name(Context ctx) {
        // Fetches the whole home payload to read one setting; any failure, a missing data object
        // or a blank value falls through to the default label below.
        try {
            JSONObject jo = httpGet("/api/get_data.php");
            JSONObject data = jo.optJSONObject("data");
            if (data != null) {
                String v = data.optString("noticeTabName", "");
                // A whitespace-only value counts as blank, but a non-blank value is returned
                // untrimmed, e.g. " News " keeps its spaces.
                if (v != null && v.trim().length() > 0) return v;
            }
        } catch (Throwable ignored) {}
        // Default label used whenever the server gives no usable name.
        return "公告";
    }
    public static JSONObject notice_tab_name_save(Context ctx, String name) {
        try { return httpCall("/api/admin.php", pm("act", "setting_save", "key", "notice_tab_name", "value", name)); } catch (Throwable t) { return safeErr(); }
    }

    /* ========= HTTP 封装 ========= */
    private static JSONObject httpCall(String path, Map<String, String> params) {
        // Sends params as a URL-encoded POST, or as a GET when the map ends up empty, and parses
        // the reply as one JSON object; any exception, including one from a null TOKEN, becomes
        // safeErr.
        HttpURLConnection c = null;
        try {
            String endpoint = BASE_URL + path;
            // 自动带上 token（如果没有手动传）。
            if (params == null) params = new HashMap<>();
            // An explicit token entry from the caller wins; otherwise a non-empty TOKEN is added
            // to the caller's own map, which is modified in place.
            if (!params.containsKey("token") && TOKEN.length() > 0) {
                params.put("token", TOKEN);
            }
            String body = null;
            // Any entry makes a POST; because every caller passes at least one field, a GET
            // happens only for an empty or null map while TOKEN is empty.
            if (!params.isEmpty()) {
                c = (HttpURLConnection) new URL(endpoint).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                StringBuilder sb = new StringBuilder();
                // HashMap iteration order is unspecified, so field order in the body varies; e.g.
                // {act=notice_del, id=5} plus token abc may encode as
                // "id=5&act=notice_del&token=abc". Keys and values are form-encoded as UTF-8, and
                // a null value becomes empty.
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                      .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                body = sb.toString();
            } else {
                c = (HttpURLConnection) new URL(endpoint).openConnection();
                c.setRequestMethod("GET");
            }
            // The token is also sent as a header on both branches; with an empty TOKEN the header
            // is sent with an empty value.
            c.setRequestProperty("X-Token", TOKEN);
            // Eight-second limits for connecting and for each read; a timeout throws and ends in
            // safeErr.
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            // The body must be written before getResponseCode, which completes the request and
            // reads the status.
            if (body != null) { OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.flush(); os.close(); }
            // 2xx replies are read from the input stream and others from the error stream, so a
            // JSON error body from the server is parsed and returned as-is, not replaced by
            // safeErr.
            int code = c.getResponseCode();
            String txt = readAll(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
            // An empty or whitespace-only body becomes the network error, including a null error
            // stream that readAll maps to "". Non-JSON text throws JSONException and also ends in
            // safeErr.
            if (txt == null || txt.trim().length() == 0) return safeErr();
            return new JSONObject(txt);
        } catch (Exception e) {
            return safeErr();
        } finally {
            // Releases the connection on paths where an exception skipped the inline disconnect.
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Same read-and-parse path as httpCall, but always a GET with no body, so path must already
     * carry any query string, encoded.
     */
    private static JSONObject httpGet(String path) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("X-Token", TOKEN);
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            int code = c.getResponseCode();
            String txt = readAll(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
            if (txt == null || txt.trim().length() == 0) return safeErr();
            return new JSONObject(txt);
        } catch (Exception e) {
            return safeErr();
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 上传 multipart/form-data（用于发帖带图片）。
     * files 列表里的每个文件以 fileField + "[]" 字段重复上传。
     */
    private static JSONObject postMultipart(String path, Map<String, String> fields, List<String> filePaths, String fileField) {
        // Builds the multipart/form-data POST by hand: text fields first, then one part per
        // existing file, then the closing boundary. The timeouts are 20 seconds rather than the 8
        // used for form calls.
        HttpURLConnection c = null;
        try {
            // The boundary is made per call from the clock, e.g. "----Pellezo" followed by the
            // millisecond count; it must not occur inside any part.
            String boundary = "----Pellezo" + System.currentTimeMillis();
            c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setRequestProperty("X-Token", TOKEN);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setDoOutput(true);
            c.setDoInput(true);
            // Opening the output stream commits the request headers, so every request property
            // must be set above this line.
            DataOutputStream os = new DataOutputStream(c.getOutputStream());
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    // Each text part is the boundary line, a Content-Disposition header, a blank
                    // line, the value and a CRLF; a null value is written as empty.
                    w8(os, "--" + boundary + "\r\n");
                    w8(os, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
                    w8(os, (e.getValue() == null ? "" : e.getValue()));
                    w8(os, "\r\n");
                }
            }
            if (filePaths != null) {
                for (String fp : filePaths) {
                    File f = new File(fp);
                    // A path that no longer exists is skipped silently; if all are skipped, only
                    // the text fields go out.
                    if (!f.exists()) continue;
                    w8(os, "--" + boundary + "\r\n");
                    // The "[]" suffix lets PHP-style servers gather repeated parts into an array,
                    // e.g. images[]; the content type is fixed as image/jpeg whatever the file
                    // holds.
                    w8(os, "Content-Disposition: form-data; name=\"" + fileField + "[]\"; filename=\"" + f.getName() + "\"\r\n");
                    w8(os, "Content-Type: image/jpeg\r\n\r\n");
                    // Streams the file in 8 KB chunks so it is never loaded whole into memory;
                    // try-with-resources closes it even if a write fails.
                    try (FileInputStream fis = new FileInputStream(f)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = fis.read(buf)) != -1) os.write(buf, 0, n);
                    }
                    w8(os, "\r\n");
                }
            }
            // The closing delimiter ends with two dashes; without it the server cannot tell that
            // the body has ended.
            w8(os, "--" + boundary + "--\r\n");
            os.flush();
            os.close();
            // Reply handling matches httpCall: the status picks the stream and a blank body maps
            // to safeErr.
            int code = c.getResponseCode();
            String txt = readAll(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
            if (txt == null || txt.trim().length() == 0) return safeErr();
            return new JSONObject(txt);
        } catch (Exception e) {
            return safeErr();
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 上传 multipart/form-data（用于 APK 上传）。自定义 field name 和 mime。
     */
    private static JSONObject postMultipartFile(String path, Map<String, String> fields, List<String> filePaths,
                                                String fileField, String mimeType) {
        // Same multipart layout as postMultipart, except that the file field name is used exactly
        // as given with no "[]" suffix. The content type is chosen by the caller, a null mimeType
        // falls back to application/octet-stream, and the timeouts are 30 seconds.
        HttpURLConnection c = null;
        try {
            String boundary = "----Pellezo" + System.currentTimeMillis();
            c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setRequestProperty("X-Token", TOKEN);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setDoOutput(true);
            c.setDoInput(true);
            DataOutputStream os = new DataOutputStream(c.getOutputStream());
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    w8(os, "--" + boundary + "\r\n");
                    w8(os, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
                    w8(os, (e.getValue() == null ? "" : e.getValue()));
                    w8(os, "\r\n");
                }
            }
            if (filePaths != null) {
                for (String fp : filePaths) {
                    File f = new File(fp);
                    if (!f.exists()) continue;
                    w8(os, "--" + boundary + "\r\n");
                    w8(os, "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + f.getName() + "\"\r\n");
                    w8(os, "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + "\r\n\r\n");
                    try (FileInputStream fis = new FileInputStream(f)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = fis.read(buf)) != -1) os.write(buf, 0, n);
                    }
                    w8(os, "\r\n");
                }
            }
            w8(os, "--" + boundary + "--\r\n");
            os.flush();
            os.close();
            int code = c.getResponseCode();
            String txt = readAll(code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
            if (txt == null || txt.trim().length() == 0) return safeErr();
            return new JSONObject(txt);
        } catch (Exception e) {
            return safeErr();
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** 上传 APK 文件到服务器 */
    public static JSONObject apkUpload(Context ctx, String apkPath) {
        // Wraps one path in a list for postMultipartFile. The endpoint sits at the site root
        // rather than under /api, and no text fields are sent. A missing file yields a body
        // holding only the closing boundary.
        try {
            List<String> paths = new ArrayList<>();
            paths.add(apkPath);
            return postMultipartFile("/upload_apk.php", null, paths, "file", "application/vnd.android.package-archive");
        } catch (Throwable t) { return safeErr(); }
    }

    /**
     * Writes text as UTF-8 bytes; every boundary, header and field value passes through here, so
     * non-ASCII text is encoded the same way throughout.
     */
    private static void w8(DataOutputStream os, String s) throws IOException {
        os.write(s.getBytes("UTF-8"));
    }

    /**
     * Reads the stream as UTF-8 and joins lines without their terminators; valid JSON still
     * parses, since raw line breaks may appear only between tokens. A null stream yields an empty
     * string, which callers treat as failure.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    /**
     * Turns alternating key and value arguments into a map, e.g. pm("act","x","id","5") gives
     * {act=x, id=5}. A repeated key keeps its last value, and an odd trailing key is dropped
     * because the loop needs i + 1 in range.
     */
    private static Map<String, String> pm(String... arr) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < arr.length; i += 2) m.put(arr[i], arr[i + 1]);
        return m;
    }

    /** 管理员账号（站长） */
    public static final String ADMIN_USERNAME = "123456789";

    /** 管理员在服务器上的 id */
    public static final int ADMIN_UID = 1;

    /** 站长昵称 */
    public static final String ADMIN_NICKNAME = "站长";
}
