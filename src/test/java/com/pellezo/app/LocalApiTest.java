/*
 * Runs each LocalApi call against a fresh local server started per test, reading the JSON replies
 * by their code, msg and data fields. LocalApi keeps its base address and login token in static
 * fields, so each test resets both before running and login() swaps the token to act as a given
 * user. Helpers split replies into accepted ones, whose data is returned as an object or array,
 * and refused ones with an optional exact message. Tests chain calls so later steps check the
 * effect of earlier ones: saves followed by lists, toggles called twice, deletes followed by
 * refused lookups.
 */
package com.pellezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellezo.stub.ServerStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Every LocalApi job against the server stand-in in stubs/. */
public class LocalApiTest {

    /**
     * Started before and stopped after every test, so no data survives from one test to the next.
     */
    private ServerStub server;

    @Before public void startServer() throws Exception {
        server = ServerStub.start();
        // Static fields are shared by every call, so both are reset here or the previous test's
        // login and address would carry over.
        LocalApi.BASE_URL = server.url();
        LocalApi.TOKEN = "";
    }

    /**
     * Without stopping, each test would leave its server port open.
     */
    @After public void stopServer() { server.stop(); }

    private static JSONObject ok(JSONObject r) {
        // The whole reply is used as the failure message; a missing code reads as -1 so it can
        // never pass as accepted.
        assertEquals(r.toString(), 0, r.optInt("code", -1));
        return r;
    }

    private static JSONObject obj(JSONObject r) { return ok(r).optJSONObject("data"); }

    private static JSONArray arr(JSONObject r) { return ok(r).optJSONArray("data"); }

    private static void refused(JSONObject r, String msg) {
        // A missing code reads as 0 and so fails here too; only an explicit 1 counts as refused.
        assertEquals(r.toString(), 1, r.optInt("code"));
        // Passing null checks only that the call was refused, not its wording.
        if (msg != null) assertEquals(msg, r.optString("msg"));
    }

    /** Registers a user and logs in as that user; returns the uid. */
    private static int login(String name) {
        // Each user's mibao is m- plus the name, which the reset test later relies on when it
        // tries the old mibao.
        ok(LocalApi.user_register_with_mibao(null, name, "pw", null, "m-" + name));
        JSONObject u = obj(LocalApi.user_login(null, name, "pw"));
        // Every later call in the test acts as this user until TOKEN is changed again.
        LocalApi.TOKEN = u.optString("token");
        return u.optInt("id");
    }

    private static int post(String title, int category) {
        // An id of 0 creates a new post; a real id edits that post instead.
        return obj(LocalApi.post_save(null, 0, null, title, "正文 " + title, null, category)).optInt("id");
    }

    @Test public void homeDataShowsVisibleLinksAndTheNoticeTabName() {
        int cat = obj(LocalApi.category_add(null, "工具", 1)).optInt("id");
        ok(LocalApi.link_save(null, 0, cat, "shown", "https://a.example/", 2, 0));
        // The last argument marks this link hidden, so the home data must leave it out.
        ok(LocalApi.link_save(null, 0, cat, "hidden", "https://b.example/", 1, 1));
        ok(LocalApi.notice_save(null, 0, "停机", "今晚维护", "2026-12-18", 1, 0));
        ok(LocalApi.quick_save(null, 0, "帮助", "https://c.example/", 0));

        JSONObject home = obj(LocalApi.get_home(null));
        assertEquals("停机", home.optJSONArray("notices").optJSONObject(0).optString("title"));
        JSONArray catLinks = home.optJSONArray("categories").optJSONObject(0).optJSONArray("links");
        assertEquals(1, catLinks.length());
        assertEquals("shown", catLinks.optJSONObject(0).optString("name"));
        assertEquals("帮助", home.optJSONArray("quick").optJSONObject(0).optString("name"));

        // Before any save the tab name is the fixed default; saving replaces it.
        assertEquals("公告", LocalApi.notice_tab_name(null));
        ok(LocalApi.notice_tab_name_save(null, "站内通知"));
        assertEquals("站内通知", LocalApi.notice_tab_name(null));
    }

    @Test public void noticesAreAddedEditedAndDeleted() {
        int id = obj(LocalApi.notice_save(null, 0, "旧", "内容", "2026-12-01", 0, 5)).optInt("id");
        ok(LocalApi.notice_save(null, 0, "首", "内容", "2026-12-02", 0, 1));
        // Passing the first notice's id edits it instead of adding a third, which is why the list
        // stays at two.
        ok(LocalApi.notice_save(null, id, "新", "改过", "2026-12-03", 1, 0));
        JSONArray list = arr(LocalApi.notice_list(null));
        assertEquals(2, list.length());
        assertEquals("新", list.optJSONObject(0).optString("title"));   // ordered by sort
        assertEquals(1, list.optJSONObject(0).optInt("pinned"));
        ok(LocalApi.notice_del(null, id));
        assertEquals(1, arr(LocalApi.notice_list(null)).length());
        // Deleting the same notice again is refused because it no longer exists.
        refused(LocalApi.notice_del(null, id), null);
    }

    @Test public void categoriesAndLinksAreManaged() {
        int a = obj(LocalApi.category_add(null, "甲", 1)).optInt("id");
        int b = obj(LocalApi.category_add(null, "乙", 2)).optInt("id");
        ok(LocalApi.category_update(null, b, "乙二", null));
        JSONArray cats = arr(LocalApi.category_list(null));
        assertEquals("乙二", cats.optJSONObject(0).optString("name"));   // its sort went to 0

        int l1 = obj(LocalApi.link_save(null, 0, a, "一", "https://1.example/", 0, 0)).optInt("id");
        int l2 = obj(LocalApi.link_save(null, 0, a, "二", "https://2.example/", 1, 0)).optInt("id");
        int l3 = obj(LocalApi.link_save(null, 0, a, "三", "https://3.example/", 2, 0)).optInt("id");
        ok(LocalApi.link_hidden(null, l1, 1));
        // Ids are sent as one comma-joined string.
        ok(LocalApi.links_batch_move(null, l2 + "," + l3, b));
        JSONArray all = arr(LocalApi.links_all(null));
        assertEquals(3, all.length());
        // The list is expected in the order l1, l2, l3, so the first row is the hidden l1 and the
        // third is l3, now in category b.
        assertEquals(1, all.optJSONObject(0).optInt("hidden"));
        assertEquals(b, all.optJSONObject(2).optInt("category"));

        ok(LocalApi.links_batch_del(null, l1 + "," + l2));
        ok(LocalApi.link_del(null, l3));
        assertEquals(0, arr(LocalApi.links_all(null)).length());
        ok(LocalApi.category_del(null, a));
        assertEquals(1, arr(LocalApi.category_list(null)).length());
        // Updating a deleted category is refused.
        refused(LocalApi.category_update(null, a, "无", 0), null);
    }

    @Test public void quickLinksAreManaged() {
        int id = obj(LocalApi.quick_save(null, 0, "旧", "https://q.example/", 2)).optInt("id");
        ok(LocalApi.quick_save(null, 0, "另一个", "https://r.example/", 1));
        // Editing the first link also gives it sort 0, placing it before the other one with sort
        // 1.
        ok(LocalApi.quick_save(null, id, "新", "https://q.example/2", 0));
        JSONArray list = arr(LocalApi.quick_list(null));
        assertEquals("新", list.optJSONObject(0).optString("name"));
        ok(LocalApi.quick_del(null, id));
        assertEquals(1, arr(LocalApi.quick_list(null)).length());
    }

    @Test public void postsAreListedSearchedAndShownWithComments() {
        login("reader");
        int news = post("新闻一", 1);
        post("闲聊", 2);
        int last = post("新闻二", 1);
        // Both comments go on the first post and are later read back in creation order.
        ok(LocalApi.comment_create(null, news, 0, null, "第一"));
        ok(LocalApi.comment_create(null, news, 0, null, "第二"));

        JSONArray all = arr(LocalApi.post_list(null));
        assertEquals(3, all.length());
        assertEquals(last, all.optJSONObject(0).optInt("id"));   // newest first
        // The second argument filters by category: two of the three posts are in category 1.
        assertEquals(2, arr(LocalApi.post_list(null, 1)).length());
        JSONArray found = arr(LocalApi.post_search(null, "新闻", 0));
        assertEquals(2, found.length());
        // A category of 0 searches everything, whereas 2 holds only the post without the search
        // word.
        assertEquals(0, arr(LocalApi.post_search(null, "新闻", 2)).length());

        JSONObject detail = obj(LocalApi.post_detail(null, news));
        assertEquals("新闻一", detail.optString("title"));
        assertEquals("第一", detail.optJSONArray("comments").optJSONObject(0).optString("content"));
        assertEquals(2, detail.optJSONArray("comments").length());
    }

    @Test public void postsAreCreatedWithImagesEditedMovedPinnedAndDeleted() throws Exception {
        int uid = login("poster");
        int plain = post("无图", 0);
        File img = File.createTempFile("pic", ".jpg");
        Files.write(img.toPath(), new byte[] { 1, 2, 3 });
        // Of the three entries only the existing file is uploaded; the missing path and the empty
        // string are skipped, leaving one image.
        JSONArray images = new JSONArray().put(img.getPath()).put("/no/such/file.jpg").put("");
        JSONObject withImages = obj(LocalApi.post_save(null, 0, null, "有图", "看图", images, 0));
        assertEquals(1, withImages.optJSONArray("images").length());
        assertTrue(withImages.optJSONArray("images").optString(0).endsWith(img.getName()));
        // The post records the uid of whoever is logged in.
        assertEquals(uid, withImages.optInt("uid"));

        ok(LocalApi.post_save(null, plain, null, "改过", "新内容", null, 3));
        ok(LocalApi.post_move(null, withImages.optInt("id"), 3));
        // Both the edited post and the moved one are now in category 3.
        assertEquals(2, arr(LocalApi.post_list(null, 3)).length());
        ok(LocalApi.post_pin(null, plain, 1, 0));
        JSONObject first = arr(LocalApi.post_list(null)).optJSONObject(0);
        // Pinning lifts the older post above the newer one, overriding newest-first order.
        assertEquals("改过", first.optString("title"));   // pinned before the newer post
        ok(LocalApi.post_del(null, plain));
        // After the delete only the post with images remains among this user's posts.
        assertEquals(1, arr(LocalApi.my_posts(null)).length());

        // The last argument turns on force_image for this category.
        int mustShow = obj(LocalApi.post_cat_add(null, "晒图", 0, 1)).optInt("id");
        // An empty image array counts as no images, so the forced category refuses the post.
        refused(LocalApi.post_save(null, 0, null, "没图", "文字", new JSONArray(), mustShow), "该分类必须上传图片");
        // An empty title is refused.
        refused(LocalApi.post_save(null, 0, null, "", "文字", null, 0), null);
    }

    @Test public void postCategoriesAreManaged() {
        int id = obj(LocalApi.post_cat_add(null, "问答", 2, 0)).optInt("id");
        ok(LocalApi.post_cat_add(null, "公告", 1, 0));
        ok(LocalApi.post_cat_update(null, id, "求助", 0, 1));
        JSONObject first = arr(LocalApi.post_cat_list(null)).optJSONObject(0);
        assertEquals("求助", first.optString("name"));
        assertEquals(1, first.optInt("force_image"));
        ok(LocalApi.post_cat_del(null, id));
        assertEquals(1, arr(LocalApi.post_cat_list(null)).length());
    }

    @Test public void favouritesTurnOnAndOff() {
        int uid = login("fan");
        int p = post("好帖", 0);
        // Each call flips the state, so the first favourites and the second removes it.
        assertTrue(obj(LocalApi.post_favorite(null, p)).optBoolean("favorited"));
        assertEquals(p, arr(LocalApi.my_favorites(null)).optJSONObject(0).optInt("id"));
        assertEquals(1, arr(LocalApi.user_favorites(null, uid)).length());
        assertFalse(obj(LocalApi.post_favorite(null, p)).optBoolean("favorited"));
        assertEquals(0, arr(LocalApi.my_favorites(null)).length());
        // An unknown post id is refused.
        refused(LocalApi.post_favorite(null, 99), null);
    }

    @Test public void commentsAreCreatedRepliedDeletedAndCanBeForbidden() {
        int uid = login("talker");
        int p = post("话题", 0);
        int c = obj(LocalApi.comment_create(null, p, 0, null, "我先说")).optInt("id");
        JSONObject reply = obj(LocalApi.comment_create(null, p, c, null, "回复自己"));
        assertEquals(c, reply.optInt("reply_to"));
        assertEquals(2, arr(LocalApi.my_comments(null)).length());
        // A comment of only whitespace is refused.
        refused(LocalApi.comment_create(null, p, 0, null, " "), null);

        ok(LocalApi.comment_del(null, uid, c));
        // Of the two comments only the deleted one goes; the reply to it stays.
        assertEquals(1, obj(LocalApi.post_detail(null, p)).optJSONArray("comments").length());

        // This call toggles the permission rather than reading it, so after one call the user may
        // no longer comment and the next create is refused.
        assertEquals(0, obj(LocalApi.user_comment_perm(null, uid)).optInt("can_comment"));
        refused(LocalApi.comment_create(null, p, 0, null, "还想说"), "你已被禁止评论");
    }

    @Test public void commentsNotifyTheAuthorsAndAreMarkedRead() {
        login("author");
        // The author's token is saved so the test can switch back after acting as the visitor.
        String authorToken = LocalApi.TOKEN;
        int p = post("求评论", 0);
        int own = obj(LocalApi.comment_create(null, p, 0, null, "自己的")).optInt("id");
        login("visitor");
        ok(LocalApi.comment_create(null, p, 0, null, "来了"));
        // Replying to the author's own comment yields a second notice, on top of the comment on
        // the author's post.
        ok(LocalApi.comment_create(null, p, own, null, "回你"));
        // The visitor's own list is empty because no one has commented on anything of theirs.
        assertEquals(0, arr(LocalApi.notifications(null)).length());   // nobody about their own comment

        LocalApi.TOKEN = authorToken;
        JSONArray notes = arr(LocalApi.notifications(null));
        assertEquals(2, notes.length());
        assertEquals("回你", notes.optJSONObject(0).optString("content"));   // newest first
        assertEquals(2, obj(LocalApi.notification_unread(null)).optInt("count"));
        // Marking the older note read drops the unread count from 2 to 1; the next call marks all
        // read.
        ok(LocalApi.notification_read_one(null, notes.optJSONObject(1).optInt("id")));
        assertEquals(1, obj(LocalApi.notification_unread(null)).optInt("count"));
        ok(LocalApi.notification_read(null));
        assertEquals(0, obj(LocalApi.notification_unread(null)).optInt("count"));
    }

    @Test public void accountIsRegisteredLoggedInAndChanged() {
        refused(LocalApi.user_me(null), "请先登录");
        int uid = login("alice");
        refused(LocalApi.user_register_with_mibao(null, "alice", "x", "", ""), "用户名已存在");
        refused(LocalApi.user_login(null, "alice", "wrong"), "用户名或密码错误");
        JSONObject me = obj(LocalApi.user_me(null));
        assertEquals(uid, me.optInt("id"));
        assertEquals("alice", me.optString("nickname"));   // nickname defaults to the username
        // The password never appears in the user data sent back.
        assertFalse(me.has("password"));
        post("我的", 0);
        assertEquals(1, arr(LocalApi.my_posts(null)).length());

        assertEquals("爱丽丝", obj(LocalApi.user_update_nick(null, uid, "爱丽丝")).optString("nickname"));
        ok(LocalApi.user_register_with_mibao(null, "bob", "pw", "Bob", ""));
        // Renaming to a name already taken is refused like registering it twice.
        refused(LocalApi.user_update_username(null, uid, "bob"), "用户名已存在");
        ok(LocalApi.user_update_username(null, uid, "alice2"));
        refused(LocalApi.user_change_pwd(null, uid, "bad", "pw2"), "原密码错误");
        ok(LocalApi.user_change_pwd(null, uid, "pw", "pw2"));
        ok(LocalApi.user_login(null, "alice2", "pw2"));

        ok(LocalApi.user_set_mibao(null, "新密保"));
        LocalApi.TOKEN = "";
        // The old mibao from login() no longer works after user_set_mibao replaced it.
        refused(LocalApi.user_reset_pwd_by_mibao(null, "alice2", "m-alice", "pw3"), "密保错误");
        ok(LocalApi.user_reset_pwd_by_mibao(null, "alice2", "新密保", "pw3"));
        ok(LocalApi.user_login(null, "alice2", "pw3"));
    }

    @Test public void adminManagesUsers() {
        int alice = login("alice");
        post("贴", 0);
        ok(LocalApi.user_register_with_mibao(null, "bob", "pw", "小明", ""));
        assertEquals("alice", obj(LocalApi.user_get(null, alice)).optString("username"));
        // The third argument picks the field searched: name matches the nickname, uid the id, and
        // null with an empty key lists everyone.
        assertEquals(1, arr(LocalApi.user_list(null, "明", "name")).length());
        assertEquals("alice", arr(LocalApi.user_list(null, String.valueOf(alice), "uid")).optJSONObject(0).optString("username"));
        assertEquals(2, arr(LocalApi.user_list(null, "", null)).length());
        assertEquals(1, arr(LocalApi.user_posts(null, alice)).length());

        assertEquals(0, obj(LocalApi.user_comment_perm(null, alice)).optInt("can_comment"));
        // A second call flips the permission back, showing it is a toggle.
        assertEquals(1, obj(LocalApi.user_comment_perm(null, alice)).optInt("can_comment"));
        ok(LocalApi.user_reset_pwd(null, alice, "reset"));
        ok(LocalApi.user_login(null, "alice", "reset"));
        ok(LocalApi.user_del(null, alice));
        refused(LocalApi.user_get(null, alice), null);
        // Once the logged-in user is deleted their token is no longer accepted.
        refused(LocalApi.user_me(null), "请先登录");
    }

    @Test public void versionsAreSavedCheckedAndApkUploaded() throws Exception {
        ok(LocalApi.version_save(null, 7, 5, "https://d.example/a.apk", "abc", "修复", null));
        // The download page address is saved separately and returned alongside the version data.
        ok(LocalApi.version_save_dl(null, "https://d.example/"));
        JSONObject v = obj(LocalApi.check_update(null));
        assertEquals(7, v.optInt("latest_code"));
        assertEquals(5, v.optInt("min_code"));
        assertEquals("https://d.example/a.apk", v.optString("apk_url"));
        assertEquals("abc", v.optString("cert_md5"));
        assertEquals("修复", v.optString("note"));
        assertEquals("https://d.example/", v.optString("dl_url"));

        File apk = File.createTempFile("app", ".apk");
        // The content includes a zero byte, 0xff and a CR LF pair, so a size of 6 shows the bytes
        // arrived unchanged.
        Files.write(apk.toPath(), new byte[] { 'P', 'K', 0, (byte) 0xff, 13, 10 });
        JSONObject up = obj(LocalApi.apkUpload(null, apk.getPath()));
        assertTrue(up.optString("name").endsWith(apk.getName()));
        assertEquals(6, up.optInt("size"));
        // A missing local file is refused.
        refused(LocalApi.apkUpload(null, "/no/such.apk"), null);
    }

    @Test public void withoutAServerEveryCallGivesTheNetworkError() throws Exception {
        // Binding to port 0 gets a free port; closing it at once leaves nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            LocalApi.BASE_URL = "http://127.0.0.1:" + free.getLocalPort();
        }
        String msg = "服务器连接失败，请检查网络\n或联系管理员检查服务器状态";
        refused(LocalApi.get_home(null), msg);
        refused(LocalApi.notice_list(null), msg);
        refused(LocalApi.post_save(null, 0, null, "t", "c", new JSONArray().put("/x"), 0), msg);
        refused(LocalApi.apkUpload(null, "/x"), msg);
        // The tab name call returns its default instead of an error when the server cannot be
        // reached.
        assertEquals("公告", LocalApi.notice_tab_name(null));
    }
}
