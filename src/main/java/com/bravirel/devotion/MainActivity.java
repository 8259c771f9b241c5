package com.bravirel.devotion;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * The page's pending file-chooser callback. At most one is held: a new request answers the old
     * one with null first, and onActivityResult or a failed launch sets it back to null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * MediaStore entry created in advance for the camera to write into. It is only set on API 29+
     * when the insert succeeds, and onActivityResult deletes it if the user did not return that
     * photo.
     */
    private Uri camUri;
    /**
     * REQ_PICK lets onActivityResult tell chooser results apart from other requests. REQ_NOTIF is
     * the request code for the notification permission prompt.
     */
    private static final int REQ_PICK = 4231;
    private static final int REQ_NOTIF = 77;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        CrashUpload.flush(this);
        Startup.mark(this, "onCreate 开始");

        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#faf7f2"));
        w.setNavigationBarColor(Color.parseColor("#faf7f2"));
        // The light status bar flag needs API 23; it turns the status bar icons dark so they show
        // on the light background colour.
        if (Build.VERSION.SDK_INT >= 23) {
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // WebView 构造失败时改为显示文字提示
        try {
            // Throwable is caught, not just Exception, because building a WebView can fail with an
            // Error when the system WebView is missing or broken.
            buildWebView();
            Startup.mark(this, "WebView 就绪");
        } catch (Throwable t) {
            Log.e("ZionWeb", "WebView 初始化失败", t);
            TextView tv = new TextView(this);
            tv.setText("页面组件启动失败，请更新系统的 Android System WebView 后重开。\n\n"
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            tv.setPadding(48, 96, 48, 48);
            tv.setTextColor(Color.parseColor("#4a3a22"));
            tv.setBackgroundColor(Color.parseColor("#faf7f2"));
            setContentView(tv);
            Startup.mark(this, "WebView 失败: " + t.getClass().getSimpleName());
            // Returning here skips page loading, the update check, reminder setup and the deep
            // link, since all of them need web.
            return;
        }
        setContentView(web);

        try { Beat.ping(this); } catch (Throwable t) { /* 不影响主流程 */ }
        web.loadUrl("file:///android_asset/app/index.html");
        Startup.mark(this, "已加载 index.html");

        // 启动 3 秒后自动查一次新版本。
        new Handler(Looper.getMainLooper()).postDelayed(new AutoCheckTask(this), 3000L);

        // 提醒链路单独 try——异常只忽略，不影响主流程。
        try {
            ensureNotifPerm();
            ReminderPrefs.ensureChannel(this);
            ChatPrefs.ensureChannel(this);
            // Alarms are scheduled only when the matching preference is on, so a user who has
            // turned them off gets no new schedules at startup.
            if (ReminderPrefs.isOn(this)) AlarmSetter.schedule(this);
            if (ChatPrefs.isMsgNotifyOn(this)) ChatWatchSetter.scheduleNext(this);
        } catch (Throwable thr) {
            Log.w("ZionReminder", "提醒初始化失败，已忽略", thr);
        }

        // 点站内消息通知拉起本页时深链到消息页。
        handleOpenView(getIntent(), 1600L);
    }

    /** 点推送时落到正确页面——当前用 open_view=msg → 触发前端 __goMsg。 */
    private void handleOpenView(Intent it, long delayMs) {
        try {
            if (it == null) return;
            String ov = it.getStringExtra("open_view");
            if (ov == null || !"msg".equals(ov)) return;
            it.removeExtra("open_view"); // 防重复触发
            // 页面就绪再深链（冷启 1.6s / 热回前台 0.4s）
            if (web != null) web.postDelayed(new EvalTask(web, "window.__goMsg && window.__goMsg();"), delayMs);
        } catch (Throwable t) { /* 深链失败不影响主流程 */ }
    }

    /** 已开的页面收到新 intent 时——存新 intent 后再深链。 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        try { setIntent(intent); } catch (Throwable t) {}
        // The page is already loaded here, so a shorter 400 ms delay is used than on cold start.
        handleOpenView(intent, 400L);
    }

    private void buildWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#faf7f2"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Lets the page start audio or video without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Fixing text zoom at 100 and turning off zoom and wide viewport makes the page lay out at
        // device width with its own font sizes.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        // Blocks http subresources from loading inside https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebViewClient(new LinkClient(this));
        web.setWebChromeClient(new FileChooser(this));
        // The page reaches JsBridge as window.AndroidBridge. The tasks in the other files hand
        // their results back to the page through this bridge's evalJs.
        web.addJavascriptInterface(new JsBridge(this, web), "AndroidBridge");
        // 不保存也不恢复 WebView 状态
        web.setSaveEnabled(false);
        web.setSaveFromParentEnabled(false);
    }

    /** HTML 里 <input type=file> 触发（含相机） */
    boolean openFileChooser(ValueCallback<Uri[]> cb) {
        if (fileCb != null) {
            try { fileCb.onReceiveValue(null); } catch (Throwable ignored) {}
        }
        fileCb = cb;
        camUri = null;
        // Picker for images only, allowing several to be selected at once.
        Intent choose = new Intent(Intent.ACTION_GET_CONTENT);
        choose.addCategory(Intent.CATEGORY_OPENABLE);
        choose.setType("image/*");
        choose.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(choose, "选择照片");
        try {
            // The camera option is only added on API 29+. There an empty MediaStore insert gives a
            // URI that the camera app writes into; on older versions the chooser offers only the
            // picker.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (u != null) {
                    camUri = u;
                    Intent cap = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cap.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    // Gives the camera app write access to camUri.
                    cap.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cap});
                }
            }
        } catch (Throwable ignored) {}
        try { startActivityForResult(chooser, REQ_PICK); } catch (Throwable t) { fileCb = null; return false; }
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Multi-select results arrive in ClipData, so it is checked first; a single pick uses
        // getData. A camera capture usually returns neither, so camUri is the fallback. Example:
        // picking 3 photos gives n=3 and a 3-element array.
        if (req == REQ_PICK) {
            // Stays null on cancel or on an empty result; passing null to the callback tells the
            // page that nothing was chosen.
            Uri[] result = null;
            if (res == RESULT_OK) {
                if (data != null && data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    result = new Uri[n];
                    for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    result = new Uri[]{ data.getData() };
                } else if (camUri != null) {
                    result = new Uri[]{ camUri };
                }
            }
            // 没用相机拍的图片时删掉为相机预建的空条目
            if (camUri != null && (result == null || !java.util.Arrays.asList(result).contains(camUri))) {
                try { getContentResolver().delete(camUri, null, null); } catch (Throwable ignored) {}
            }
            camUri = null;
            if (fileCb != null) {
                try { fileCb.onReceiveValue(result); } catch (Throwable ignored) {}
                // Clearing fileCb after answering it means the next openFileChooser call will not
                // answer it a second time with null.
                fileCb = null;
            }
            return;
        }
        // Only results with other request codes go to the default handling.
        super.onActivityResult(req, res, data);
    }

    /**
     * The empty body, with no super call, keeps activity and view state out of the Bundle, in line
     * with turning saving off on the WebView.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    protected void onResume() {
        super.onResume();
        Startup.mark(this, "onResume");
        // 原生层发现登录过期时，回到本页弹出登录提示。
        if (SiteReaderActivity.LOGIN_EXPIRED) {
            // The static flag is reset before the script is posted, so each time it is set the
            // prompt opens only once, 350 ms after resume.
            SiteReaderActivity.LOGIN_EXPIRED = false;
            try { if (web != null) web.postDelayed(new EvalTask(web,
                "window.__openAuth && window.__openAuth('登录已过期，请重新登录（网站登录 14 天会到期）');"), 350); } catch (Throwable t) {}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history. Only when there is no earlier page does
        // the default handling run, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void ensureNotifPerm() {
        // POST_NOTIFICATIONS is a runtime permission from API 33 on; below that nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            }
        }
    }

    // ------- 内部静态类 -------

    static class FileChooser extends WebChromeClient {
        private final MainActivity act;
        FileChooser(MainActivity a) { act = a; }
        @Override
        public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
            return act.openFileChooser(cb);
        }
    }

    /**
     * Holds the activity so the delayed check can pass it to UpdateChecker; any exception from the
     * check is swallowed.
     */
    private static class AutoCheckTask implements Runnable {
        private final MainActivity act;
        AutoCheckTask(MainActivity a) { act = a; }
        @Override public void run() {
            try { UpdateChecker.check(act, false); } catch (Throwable ignored) {}
        }
    }
}
