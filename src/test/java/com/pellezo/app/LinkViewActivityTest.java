/*
 * Drives LinkViewActivity under Robolectric by handing it a url extra and then poking the shadow
 * WebView's chrome client, view client and download listener as the page would. The shared
 * activity field is set by open() or by a test building the screen itself, and every helper reads
 * it, so each test must open the screen first. Downloads run through the shadow DownloadManager,
 * whose request index and id line up once id zero has been taken. Permission answers, toasts and
 * broadcasts reach the screen only after the main looper is idled.
 */
package com.pellezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LinkViewActivityTest {

    /**
     * Address every test loads; the assertions compare the loaded, copied and started links
     * against it exactly.
     */
    private static final String URL = "https://pellezo.example/page";

    /**
     * Set by open() or directly by a test; all helpers below read this instance.
     */
    private LinkViewActivity activity;

    private LinkViewActivity open(String url) {
        Intent it = new Intent();
        // A null url leaves the extra out entirely, which is how the no-link launch is reproduced.
        if (url != null) it.putExtra("url", url);
        // setup() runs the activity through create, start and resume, so the WebView has loaded
        // and its clients are set before the test touches them.
        activity = Robolectric.buildActivity(LinkViewActivity.class, it).setup().get();
        return activity;
    }

    private WebView web() { return activity.findViewById(R.id.lv_webview); }

    private ShadowWebView shadowWeb() { return shadowOf(web()); }

    /** The text of the newest toast; LinkViewActivity shows its own TextView in it. */
    private static String toast() {
        // The screen may post its toast, so queued main-thread work is run first or getLatestToast
        // would still hold the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only because the screen puts its own TextView into the toast.
        return String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText());
    }

    private DownloadManager dm() { return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE); }

    /** Robolectric's first download id is 0, which the screen does not record; this takes it. */
    private void takeIdZero() { dm().enqueue(new DownloadManager.Request(Uri.parse("https://other.example/x"))); }

    /**
     * Granting up front skips the permission round trip, so a download enqueues straight away.
     */
    private void grantStorage() { shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); }

    private void download(String url, String contentDisposition) {
        // Only url and content disposition vary; the user agent, MIME type and length of 10 are
        // fixed and are not asserted on.
        shadowWeb().getDownloadListener().onDownloadStart(url, "ua", contentDisposition, "application/octet-stream", 10);
    }

    private DownloadManager.Request lastRequest() {
        // Requests are indexed from zero, so count minus one is the newest request.
        return shadowOf(dm()).getRequest(shadowOf(dm()).getRequestCount() - 1);
    }

    @Test public void opensTheLinkWithMobileSettingsAndShowsTitleAndProgress() {
        open(URL);
        assertEquals(URL, shadowWeb().getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        // The user agent is checked only for a mobile browser token, not as a full string.
        assertTrue(web().getSettings().getUserAgentString().contains("Mobile Safari"));

        // Title and progress reach the screen only through the chrome client, so the test calls it
        // as the WebView would.
        shadowWeb().getWebChromeClient().onReceivedTitle(web(), "页面标题");
        assertEquals("页面标题", ((TextView) activity.findViewById(R.id.lv_title)).getText().toString());
        ProgressBar bar = activity.findViewById(R.id.lv_progress);
        shadowWeb().getWebChromeClient().onProgressChanged(web(), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // At 100 the bar is hidden rather than merely filled.
        shadowWeb().getWebChromeClient().onProgressChanged(web(), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void launcherStartsTheScreenAndWithoutTheUrlExtraNothingLoads() {
        Context app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's launcher entry points at this screen; that intent has no url
        // extra, hence nothing is loaded.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LinkViewActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(LinkViewActivity.class, launch).setup().get();
        assertNull(shadowWeb().getLastLoadedUrl());
    }

    @Test public void closeFinishesAndRefreshReloads() {
        open(URL);
        activity.findViewById(R.id.lv_refresh).performClick();
        assertEquals(1, shadowWeb().getReloadInvocations());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.lv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test public void menuCopiesTheLinkOrOpensTheBrowser() {
        open(URL);
        activity.findViewById(R.id.lv_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("复制链接", menu.getMenu().getItem(0).getTitle().toString());
        // The listener is fetched once and reused for both items, showing each item is told apart
        // by which item is passed.
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();

        click.onMenuItemClick(menu.getMenu().getItem(0));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", toast());

        click.onMenuItemClick(menu.getMenu().getItem(1));
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(URL, it.getDataString());
    }

    @Test public void webLinksStayInsideOtherSchemesGoToApps() {
        open(URL);
        // Returning false lets the WebView load the page itself; the upper-case scheme shows the
        // web check ignores case.
        assertFalse(shadowWeb().getWebViewClient().shouldOverrideUrlLoading(web(), "HTTPS://pellezo.example/next"));
        assertFalse(shadowWeb().getWebViewClient().shouldOverrideUrlLoading(web(), "http://pellezo.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(shadowWeb().getWebViewClient().shouldOverrideUrlLoading(web(), "tel:10086"));
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("tel:10086", it.getDataString());

        // With activity checking on, a start whose intent no app resolves throws, and the screen
        // must catch that and toast instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);   // no app takes the next one
        assertTrue(shadowWeb().getWebViewClient().shouldOverrideUrlLoading(web(), "someapp://open"));
        assertEquals("无法打开该应用，请复制链接后用浏览器打开", toast());
    }

    @Test public void backGoesBackInHistoryElseFinishes() {
        open(URL);
        shadowWeb().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWeb().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Answers the storage permission request as the system does. */
    private void answer(int result) {
        // The shadow sends the permission request as a started-for-result intent, and receiving a
        // result for that same intent is what makes the screen's permission callback fire.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
    }

    @Test public void downloadAsksForStorageThenEnqueuesWhereTheAnswerAllows() {
        open(URL);
        takeIdZero();
        download("https://pellezo.example/files/a.pdf?x=1", null);
        // Only the id-zero request exists at this point; the download waits for the permission
        // answer.
        assertEquals(1, shadowOf(dm()).getRequestCount());   // waits for the answer
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("已开始下载：a.pdf", toast());
        assertEquals("a.pdf", shadowOf(lastRequest()).getTitle().toString());
        // Even when storage is refused the file is still enqueued, just into a location other than
        // the named public folder.
        assertFalse(shadowOf(lastRequest()).getDestination().getPath().contains("精卫下载"));   // app directory

        download("https://pellezo.example/files/b.zip", null);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("已开始下载：b.zip", toast());
        // Once granted, the file goes into the named public download folder under its cleaned
        // name.
        assertTrue(shadowOf(lastRequest()).getDestination().getPath().endsWith("精卫下载/b.zip"));

        int count = shadowOf(dm()).getRequestCount();
        // A repeated permission result after both answers must not enqueue again, which shows the
        // pending download is dropped once handled.
        activity.onRequestPermissionsResult(91, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(count, shadowOf(dm()).getRequestCount());   // nothing pending any more
    }

    @Test public void downloadFileNameComesFromTheHeaderOrTheUrlCleaned() {
        open(URL);
        grantStorage();
        takeIdZero();
        // When both forms are present the encoded filename* wins over the quoted filename, and its
        // percent bytes are decoded as UTF-8.
        download("https://pellezo.example/x.bin", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf; filename=\"r.pdf\"");
        assertEquals("已开始下载：报告.pdf", toast());
        // The upper-case key is still matched; directory parts are stripped and the colon becomes
        // an underscore, giving a_b.txt.
        download("https://pellezo.example/x.bin", "attachment; FILENAME=\"..\\\\d\\\\a:b.txt\"");
        assertEquals("已开始下载：a_b.txt", toast());
        // With no filename in the header the last path segment is used, percent-decoded and cut
        // before the query string.
        download("https://pellezo.example/dir/%E5%9B%BE%20片.png?sig=1", "inline");
        assertEquals("已开始下载：图 片.png", toast());
        // An empty last segment falls back to the fixed name download.
        download("https://pellezo.example/", null);
        assertEquals("已开始下载：download", toast());
    }

    private long startRecordedDownload() {
        grantStorage();
        takeIdZero();
        download("https://pellezo.example/report.pdf", null);
        // With id zero taken the screen's request is the second one, so count 2 minus 1 gives id
        // 1, matching the request index.
        return shadowOf(dm()).getRequestCount() - 1;
    }

    private void complete(long id) {
        // The broadcast carries only the id; the screen reacts only to ids it enqueued itself.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Delivery to the registered receiver is queued on the main looper, so it is idled before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void finishedDownloadOffersToOpenTheFile() {
        open(URL);
        long id = startRecordedDownload();
        // The status is set on the shadow request before the completion broadcast, because the
        // screen reads it back when the broadcast arrives.
        shadowOf(shadowOf(dm()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(0);   // not enqueued by this screen
        assertNull(ShadowDialog.getLatestDialog());

        complete(id);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(ViewTexts.of(d.getWindow().getDecorView()).contains("下载提示"));
        assertTrue(ViewTexts.of(d.getWindow().getDecorView()).contains("取消"));
        // The dialog is searched by the text shown on its open button rather than by view id.
        ViewTexts.find(d.getWindow().getDecorView(), "打开").performClick();
        Intent it = shadowOf(activity).getNextStartedActivity();
        // Robolectric's DownloadManager keeps no MIME type, so the screen opens the downloads list.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", it.getAction());
        // Tapping open also dismisses the dialog.
        assertFalse(d.isShowing());
    }

    @Test public void failedDownloadToastsOnce() {
        open(URL);
        long id = startRecordedDownload();
        shadowOf(shadowOf(dm()).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        complete(id);
        assertEquals("下载失败：report.pdf", toast());
        int toasts = ShadowToast.shownToastCount();
        // A second completion for the same id is ignored, so the screen forgets an id once it has
        // reported it.
        complete(id);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
