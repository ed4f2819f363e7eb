/*
 * Shows one link in an embedded WebView under a title bar whose buttons close the screen, reload
 * the page, or open a menu to copy the current address or open it in a browser. onCreate reads the
 * "url" extra, wires the views, registers a download-complete receiver and configures the WebView
 * before loading the address. Page downloads go through startDownload. It picks a file name and
 * may ask for storage permission, parking the request in pendingUrl and pendingName.
 * enqueueDownload then tries up to three destinations and records each accepted id in dlMap, which
 * the receiver consults, empties and answers with a dialog or toast.
 */
package com.pellezo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

/** 链接显示页：WebView 承载，支持标题行（关闭/刷新/菜单：复制链接、打开浏览器）。 */
public class LinkViewActivity extends Activity {

    /**
     * Fixed mobile user agent that replaces the WebView's default string on every request, so
     * sites serve their phone layout.
     */
    private static final String MOBILE_UA = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36"
        + " (KHTML, like Gecko) Chrome/100.0.4896.58 Mobile Safari/537.36";
    private static final String DL_DIR = "精卫下载";      // 下载文件所放的子目录名
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * answer comes back with this value.
     */
    private static final int REQ_WRITE_STORAGE = 91;

    private WebView wv;
    private TextView tvTitle;
    private ProgressBar progress;
    /**
     * Never null, because onCreate turns a missing extra into the empty string; currentUrl falls
     * back to it.
     */
    private String startUrl = "";
    // downloadId → [文件名, 显示给用户的文件位置]
    private DownloadManager dm;
    /**
     * Only ids for which enqueue returned a positive value enter here; the receiver removes each
     * one on its completion broadcast.
     */
    private final HashMap<Long, String[]> dlMap = new HashMap<Long, String[]>();
    private BroadcastReceiver dlReceiver;
    // 等待存储权限授权结果时暂存的下载，授权回调后再入队
    private String pendingUrl;
    /**
     * Only one download can wait at a time: starting another before the permission answer replaces
     * both fields.
     */
    private String pendingName;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_link_view);

        String u = getIntent().getStringExtra("url");
        startUrl = (u == null) ? "" : u;

        tvTitle = findViewById(R.id.lv_title);
        progress = findViewById(R.id.lv_progress);
        wv = findViewById(R.id.lv_webview);

        findViewById(R.id.lv_close).setOnClickListener(new CloseClickListener());

        findViewById(R.id.lv_refresh).setOnClickListener(new RefreshClickListener());

        findViewById(R.id.lv_menu).setOnClickListener(new MenuClickListener());

        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Registered before any page loads so completions of downloads started from it are heard;
        // onDestroy unregisters it.
        registerDownloadReceiver();

        initWebView();
        // An empty start address leaves the WebView blank, and the title and progress bar change
        // only once a page loads.
        if (startUrl.length() > 0) wv.loadUrl(startUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Wide viewport plus overview mode fits desktop-width pages to the screen; pinch zoom
        // stays on while the on-screen zoom buttons are hidden.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUserAgentString(MOBILE_UA);

        wv.setWebChromeClient(new ChromeClient());

        wv.setWebViewClient(new WebClient());
        // 页面内的下载交给系统 DownloadManager
        wv.setDownloadListener(new DownloadStartListener());
    }

    /**
     * 接管页面下载：解析文件名，API≥23 且无存储权限时先申请权限，否则直接入队。
     */
    private void startDownload(String url, String contentDisposition) {
        // The name is resolved before the permission check so a parked request already carries it.
        String name = guessFileName(url, contentDisposition);
        // On API 23 and above without write permission, the download waits for the dialog answer
        // instead of being queued now.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingUrl = url; pendingName = name;
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_WRITE_STORAGE);
            return;   // 授权结果在 onRequestPermissionsResult 中处理
        }
        // Only reached when the API is below 23 or the permission is held, so hasStoragePermission
        // is true here and all three tiers are tried.
        enqueueDownload(url, name, hasStoragePermission());
    }

    /** 存储权限授权结果回调（API≥23）：授权则可存外部目录，拒绝仍降级到应用目录（不阻断下载） */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_WRITE_STORAGE && pendingUrl != null) {
            // An empty or null result array counts as denied; the download still goes ahead to the
            // app's own files directory.
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            enqueueDownload(pendingUrl, pendingName, granted);
            // Cleared after use so a later callback with this code and no pending request does
            // nothing.
            pendingUrl = null; pendingName = null;
        }
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** DownloadManager 入队，依次尝试（前两档需存储权限）：
     *  ① 外部存储根目录/精卫下载/＜名＞ → ② 公有 Download/精卫下载/＜名＞ → ③ 应用外部文件目录 Download/。
     *  某档失败则试下一档，全部失败提示用浏览器打开。 */
    private void enqueueDownload(String url, String name, boolean hasPerm) {
        // Without the DownloadManager service nothing can be queued, so the user is pointed to a
        // browser instead.
        if (dm == null) { toast("无法下载，请复制链接后用浏览器打开"); return; }
        // 各档对应的显示位置，用于完成提示
        String[] paths = hasPerm
            ? new String[] { "内部存储/" + DL_DIR,
                             "内部存储/Download/" + DL_DIR, "应用内部目录" }
            : new String[] { "应用内部目录" };
        // i indexes both paths and the destination choice; without permission the array has one
        // entry, so only the app-files tier runs. With permission, if the root folder can't be
        // created, i=0 continues and i=1 targets the public Download folder.
        for (int i = 0; i < paths.length; i++) {
            try {
                DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(url));
                rq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                rq.setTitle(name);
                if (hasPerm && i == 0) {   // ① 外部存储根目录下子目录
                    File d = new File(Environment.getExternalStorageDirectory(), DL_DIR);
                    if (d.exists() || d.mkdirs())   // 目录建不成则试下一档
                        rq.setDestinationUri(Uri.fromFile(new File(d, name)));
                    else continue;
                } else if (hasPerm && i == 1)   // ② 公有 Download/精卫下载/＜名＞
                    rq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        DL_DIR + "/" + name);
                else               // ③ 应用外部文件目录 Download/
                    rq.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
                // Any exception from building or queueing the request is swallowed by the catch
                // below, and the loop moves on to the next tier.
                long id = dm.enqueue(rq);
                if (id > 0) {   // 入队成功才记录，供完成回调识别
                    // The display path is the tier label plus the name, e.g. tier two with a.pdf
                    // gives 内部存储/Download/精卫下载/a.pdf, later shown in the completion dialog.
                    dlMap.put(id, new String[] { name, paths[i] + "/" + name });
                    toast("已开始下载：" + name);
                    return;
                }
            } catch (Throwable ex) { /* 本档入队失败 → 试下一档 */ }
        }
        // Reached only when every tier threw or returned a non-positive id.
        toast("无法下载，请复制链接后用浏览器打开");
    }

    /** 注册下载完成广播，只处理本页发起的下载。 */
    private void registerDownloadReceiver() {
        dlReceiver = new DownloadCompleteReceiver();
        // The filter delivers completions of every download on the device;
        // DownloadCompleteReceiver keeps only ids found in dlMap.
        registerReceiver(dlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /** 该下载是否成功完成（status=SUCCESSFUL）；任何异常都视为未成功 */
    private boolean isDownloadSuccess(long id) {
        Cursor c = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(id);
            c = dm.query(q);
            // The query filters on a single id, so only the first row is read; no cursor or no row
            // yields false.
            if (c != null && c.moveToFirst()) {
                int st = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                return st == DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Throwable ignored) { }
        finally { if (c != null) { try { c.close(); } catch (Throwable ig) { } } }
        return false;
    }

    /**
     * 下载完成提示：显示文件名与位置，询问是否打开文件。
     */
    private void showDownloadDoneDialog(String fileName, String fullPath, final long downloadId) {
        // The positive button carries the download id so the file can be looked up again through
        // the DownloadManager when tapped.
        PellezoDialog.builder(this)
            .title("下载提示")
            .message(fileName + " 已经下载完成\n文件位于：" + fullPath + "\n是否打开文件？")
            .positiveButton("打开", new OpenFileClickListener(downloadId))
            .negativeButton("取消", null)
            .show();
    }

    /** 打开已下载的文件：经 DownloadManager 取 MIME 与 URI；失败则打开系统下载列表。 */
    private void openDownloadedFile(long id) {
        try {
            String mime = dm.getMimeTypeForDownloadedFile(id);
            // A wildcard MIME type lets any viewer offer itself when the system reports no type.
            if (mime == null || mime.length() == 0) mime = "*/*";
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(dm.getUriForDownloadedFile(id), mime);
            // The read grant lets the chosen viewer open the content URI returned by the download
            // provider.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
        } catch (Throwable ex) {   // 无可处理的应用等 → 打开系统下载列表
            // Any failure, such as no app handling the type, falls back to the system downloads
            // screen; if that fails too, only a toast remains.
            try { startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS")); }
            catch (Throwable ig) { toast("无法打开文件，可到下载目录自行查看"); }
        }
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Items are matched by title in MenuItemClickListener, so changing this text means
        // changing that comparison as well.
        menu.getMenu().add("复制链接");
        menu.getMenu().add("打开浏览器");
        menu.setOnMenuItemClickListener(new MenuItemClickListener());
        menu.show();
    }

    /** 当前页面地址，取不到时用启动地址 */
    private String currentUrl() {
        String u = (wv == null) ? null : wv.getUrl();
        // Falls back to startUrl before any page has loaded, or once wv has been cleared in
        // onDestroy.
        return (u == null || u.length() == 0) ? startUrl : u;
    }

    private void copyLink(String u) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label only describes the clip; the copied text is the address itself.
            cm.setPrimaryClip(ClipData.newPlainText("link", u));
            toast("链接已复制");
        } catch (Throwable ex) {
            toast("复制失败");
        }
    }

    private void openInBrowser(String u) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Throwable ex) {
            toast("无法打开链接，可先复制链接");
        }
    }

    /** 文件名：优先 Content-Disposition 的 filename* / filename，其次 URL 末段；去掉路径与非法字符 */
    private static String guessFileName(String url, String contentDisposition) {
        // Starts empty so that an exception below still ends in the cleanup and the "download"
        // default.
        String name = "";
        try {
            String cd = "";
            if (contentDisposition != null) {
                // filename* is tried first; searching for "filename=" later does not match it,
                // because the asterisk sits before the equals sign.
                cd = cdParam(contentDisposition, "filename*");
                if (cd.length() > 0) {
                    // filename* 形如 charset''value
                    int p = cd.indexOf("''");
                    // Example: UTF-8''my%20file.pdf keeps my%20file.pdf, which urlDecode turns
                    // into my file.pdf; a value without the two quotes is decoded whole.
                    if (p >= 0) cd = cd.substring(p + 2);
                    cd = urlDecode(cd);
                }
                // The plain filename parameter is used only when filename* is absent or decodes to
                // empty.
                if (cd.length() == 0) cd = cdParam(contentDisposition, "filename");
            }
            if (cd.length() == 0 && url != null) {
                String last = url.substring(url.lastIndexOf('/') + 1);
                int q = last.indexOf('?');
                name = urlDecode(q >= 0 ? last.substring(0, q) : last);
            } else {
                name = cd;
            }
        } catch (Throwable ignored) { }
        name = name.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        // Characters not allowed in file names become underscores, so a:b?.txt becomes a_b_.txt;
        // an all-blank result falls back to download.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.length() == 0 ? "download" : name;
    }

    /** 取 Content-Disposition 中某参数的值（去引号），没有则返回空串 */
    private static String cdParam(String cd, String key) {
        try {
            // Matching is case-insensitive and the value runs from after key= to the next
            // semicolon: attachment; FileName="a b.txt"; size=3 yields "a b.txt", then a b.txt.
            int p = cd.toLowerCase().indexOf(key.toLowerCase() + "=");
            if (p < 0) return "";
            int start = p + key.length() + 1;
            int end = cd.indexOf(';', start);
            String v = cd.substring(start, end < 0 ? cd.length() : end).trim();
            // Quotes are stripped only when the value starts with one and another quote follows; a
            // lone leading quote stays.
            if (v.length() >= 2 && v.charAt(0) == '"') {
                int q = v.lastIndexOf('"');
                if (q > 0) v = v.substring(1, q);
            }
            return v.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String urlDecode(String s) {
        if (s == null || s.length() == 0) return "";
        // Strings with no percent sign are returned unchanged without decoding.
        if (s.indexOf('%') < 0) return s;
        try {
            return Uri.decode(s);
        } catch (Throwable ignored) {
            return s;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and closes the screen only when no earlier page
        // remains.
        if (wv != null && wv.canGoBack()) wv.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (dlReceiver != null) {
                unregisterReceiver(dlReceiver);
                dlReceiver = null;
            }
        } catch (Throwable ignored) { }
        try {
            if (wv != null) {
                // The WebView is detached from its parent before destroy, and wv is nulled so
                // currentUrl and refresh then find no view.
                ViewGroup parent = (ViewGroup) wv.getParent();
                if (parent != null) parent.removeView(wv);
                wv.destroy();
                wv = null;
            }
        } catch (Throwable ignored) { }
        super.onDestroy();
    }

    private int dp(int v) {
        // Converts dp to pixels rounding to nearest: 18 dp at density 2.75 gives 49.5 + 0.5 = 50
        // px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void toast(String msg) {
        // Routed through runOnUiThread so callers off the main thread can still toast; on the main
        // thread it runs at once.
        runOnUiThread(new ToastRunnable(msg));
    }

    /** 自绘样式的 Toast（drawable/toast_bg），出错时退回系统默认 Toast。 */
    class ToastRunnable implements Runnable {
        private final String message;

        ToastRunnable(String message) {
            this.message = message;
        }

        public void run() {
            try {
                Toast toast = new Toast(LinkViewActivity.this);
                TextView tv = new TextView(LinkViewActivity.this);
                tv.setText(message);
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(dp(18), dp(10), dp(18), dp(10));
                tv.setBackgroundResource(R.drawable.toast_bg);
                // Elevation plus a background-based outline gives the bubble a shadow shaped like
                // toast_bg.
                tv.setElevation(dp(2));
                tv.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                toast.setView(tv);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(96));
                toast.show();
            } catch (Throwable ignored) {
                Toast.makeText(LinkViewActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 菜单：复制链接 / 打开浏览器 */
    class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public boolean onMenuItemClick(MenuItem mi) {
            String u = currentUrl();
            // Any title other than the copy item opens the browser, so a new menu item needs its
            // own branch here.
            if ("复制链接".equals(String.valueOf(mi.getTitle()))) copyLink(u);
            else openInBrowser(u);
            return true;
        }
    }

    /** 下载完成广播：只处理本页发起的下载，成功弹窗询问打开，失败提示 */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        public void onReceive(Context ctx, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The -1 default marks a broadcast without an id; ids missing from dlMap were not
            // started by this screen.
            if (id < 0 || !dlMap.containsKey(id)) return;   // 非本页发起的下载不管
            // Removed before the status check so each id is handled once, whether the download
            // succeeded or failed.
            String[] info = dlMap.remove(id);
            if (info == null) return;
            if (!isDownloadSuccess(id)) { toast("下载失败：" + info[0]); return; }
            showDownloadDoneDialog(info[0], info[1], id);   // info[1]=文件位置
        }
    }

    class MenuClickListener implements View.OnClickListener {

        public void onClick(View v) {
            showMenu(v);
        }
    }

    class OpenFileClickListener implements DialogInterface.OnClickListener {
        private final long downloadId;

        OpenFileClickListener(long downloadId) {
            this.downloadId = downloadId;
        }

        public void onClick(DialogInterface d, int w) {
            openDownloadedFile(downloadId);
        }
    }

    class CloseClickListener implements View.OnClickListener {

        public void onClick(View v) {
            finish();
        }
    }

    class RefreshClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (wv != null) wv.reload();
        }
    }

    class ChromeClient extends WebChromeClient {

        public void onReceivedTitle(WebView w, String t) {
            // Null or empty titles keep the previous text instead of blanking the bar.
            if (t != null && t.length() > 0 && tvTitle != null) tvTitle.setText(t);
        }

        public void onProgressChanged(WebView w, int p) {
            if (progress == null) return;
            progress.setProgress(p);
            // The bar hides at 100 and shows again as soon as a new load reports lower progress.
            progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    class WebClient extends WebViewClient {

        // http/https 在本页内加载；其他 scheme 交给系统应用打开
        public boolean shouldOverrideUrlLoading(WebView w, String u) {
            if (u == null) return false;
            String low = u.toLowerCase();
            // The scheme check is case-insensitive; returning false lets the WebView load web
            // addresses itself, while others such as tel: or mailto: go to the system.
            if (low.startsWith("http://") || low.startsWith("https://")) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            } catch (Throwable ignored) {
                toast("无法打开该应用，请复制链接后用浏览器打开");
            }
            // Returns true even when no app could open the link, so the WebView never tries to
            // load a non-web scheme.
            return true;
        }
    }

    class DownloadStartListener implements DownloadListener {

        public void onDownloadStart(String u, String ua, String cd, String mt, long len) {
            // Only the URL and Content-Disposition are passed on; user agent, MIME type and length
            // are ignored, so the name comes solely from guessFileName.
            startDownload(u, cd);
        }
    }
}
