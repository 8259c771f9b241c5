/*
 * Exposes native features to page JavaScript through a WebView JS interface: site session
 * requests, message API calls, offline music cache, reminders, notification toggles, sharing,
 * clipboard and saving images. Synchronous methods return strings, mostly JSON, straight to the
 * caller. Each *Async site, message and unread method starts a worker thread running a nested
 * Runnable. That Runnable builds a result string and sends it back through evalJs as a call to the
 * callback name the page supplied. evalJs hands the script to EvalTask on the UI thread and does
 * nothing when the bridge has no WebView. Login, restore, logout and verify share the file
 * site-session.json in the app files dir with SiteSession's in-memory state.
 */
package com.bravirel.devotion;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

/**
 * WebView JS 桥：官网会话、讯息、离线音乐、提醒、分享等原生能力（异步方法经回调把结果送回页面）。
 */
public class JsBridge {
    /**
     * Used as the Context for prefs, files, intents and runOnUiThread; ChatUnreadTask also reads
     * it directly to look up the message token.
     */
    private final Activity act;
    /**
     * Target for callback scripts; null with the one-argument constructor, so results from async
     * calls are then dropped.
     */
    private final WebView web;

    public JsBridge(Activity act) {
        this.act = act;
        this.web = null;
    }

    public JsBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    /**
     * Worker threads call this, so the script is posted to the UI thread.
     */
    void evalJs(String js) {
        if (web == null) return;
        act.runOnUiThread(new EvalTask(web, js));
    }

    /**
     * Every request gets its own new thread; NetTask picks the operation from the kind string and
     * passes the result to cb.
     */
    @JavascriptInterface
    public void siteGetAsync(final String path, final String cb) {
        new Thread(new NetTask(this, "get", path, null, cb)).start();
    }

    @JavascriptInterface
    public void siteAjaxAsync(final String json, final String cb) {
        // The JSON field object goes in the first argument slot; the second is unused for ajax.
        new Thread(new NetTask(this, "ajax", json, null, cb)).start();
    }

    @JavascriptInterface
    public void sitePostAsync(final String path, final String json, final String cb) {
        new Thread(new NetTask(this, "post", path, json, cb)).start();
    }

    @JavascriptInterface
    public void siteLoginAsync(final String user, final String pass, final String cb) {
        new Thread(new NetTask(this, "login", user, pass, cb)).start();
    }

    /**
     * Turns a flat JSON object into an ordered string map for SiteSession.ajax. LinkedHashMap
     * keeps the page's key order, and optString turns non-string values into text, e.g.
     * {"action":"x","id":5} becomes action=x, id=5. Any parse or call failure returns a fixed
     * success:false JSON instead of throwing to the page.
     */
    String doAjax(String json) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            java.util.Map<String, String> p = new java.util.LinkedHashMap<String, String>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); p.put(k, o.optString(k)); }
            return SiteSession.ajax(p);
        } catch (Throwable t) { return "{\"success\":false,\"data\":\"bridge\"}"; }
    }

    /**
     * Same flattening as doAjax, but for SiteSession.postForm; on failure it returns the plain
     * text ERROR:bridge rather than JSON, so post errors reach the page in a different shape than
     * ajax errors.
     */
    String doPost(String path, String json) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            java.util.Map<String, String> p = new java.util.LinkedHashMap<String, String>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) { String k = it.next(); p.put(k, o.optString(k)); }
            return SiteSession.postForm(path, p);
        } catch (Throwable t) { return "ERROR:bridge"; }
    }

    /**
     * When the result's ok is true, records the user in SiteSession, writes the returned cookies
     * to the session file and adds user to the result. A failed login is passed back unchanged.
     * Errors while doing this are swallowed so the login result itself still returns.
     */
    String doLogin(String user, String pass) {
        org.json.JSONObject r = SiteSession.login(user, pass);
        try {
            if (r.optBoolean("ok")) {
                SiteSession.setUser(user);
                persistSession(user, r.optJSONObject("cookies"));
                r.put("user", user);
            }
        } catch (Throwable t) {}
        return r.toString();
    }

    @JavascriptInterface
    public String lastCrash() { return CrashLog.read(act); }

    /** 启动日志 */
    @JavascriptInterface
    public String startupLog() { return Startup.log(act); }

    /**
     * Clears the crash log and the startup log together in one call.
     */
    @JavascriptInterface
    public void clearCrash() { CrashLog.clear(act); Startup.clear(act); }

    /** 离线音乐：originId → 本地文件路径（出错返回空串）*/
    @JavascriptInterface
    public String musicLocal(String originId) {
        try { return AudioCache.localPath(act, originId); } catch (Throwable t) { return ""; }
    }
    /** 离线音乐：originId 已缓存字节数 */
    @JavascriptInterface
    public String musicBytes(String originId) {
        // The count comes back as a decimal string; an error also gives "0", so it looks the same
        // as nothing cached.
        try { return String.valueOf(AudioCache.bytes(act, originId)); } catch (Throwable t) { return "0"; }
    }
    /** 离线音乐：总已缓存字节数 */
    @JavascriptInterface
    public String musicTotal() {
        try { return String.valueOf(AudioCache.totalBytes(act)); } catch (Throwable t) { return "0"; }
    }
    /** 离线音乐：删除单个缓存 */
    @JavascriptInterface
    public String musicDelete(String originId) {
        // Success is reported as {"ok":true} after remove returns, with no check of whether
        // anything was cached.
        try { AudioCache.remove(act, originId); return "{\"ok\":true}"; }
        catch (Throwable t) { return "{\"ok\":false}"; }
    }
    /** 后台下载（守护线程），立即返回 */
    @JavascriptInterface
    public void musicDownloadAsync(String url, String originId) {
        // The thread is a daemon, so it does not keep the JVM alive. If the thread cannot be
        // started the error is ignored and the page gets no signal.
        try {
            Thread th = new Thread(new MusicDlTask(this, act, url, originId));
            th.setDaemon(true); th.start();
        } catch (Throwable t) {}
    }

    /** 当前版本名（取不到返回 "?"）*/
    @JavascriptInterface
    public String versionName() {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) { return "?"; }
    }

    /** 手动检查更新 */
    @JavascriptInterface
    public void checkUpdate() {
        // JS interface methods run off the UI thread, so the manual check is posted to it.
        act.runOnUiThread(new UpdateChecker.ManualCheck(act));
    }

    /** 弹系统 Toast */
    @JavascriptInterface
    public void toast(String text) {
        // Toasts must be shown from the UI thread, hence the post.
        act.runOnUiThread(new ToastTask(act, text, android.widget.Toast.LENGTH_SHORT));
    }

    /** 拉起原生扫码页，识别结果经回调 cb 返回（出错时投递空串）*/
    @JavascriptInterface
    public void scanQr(String cb) {
        // ScanBridge is armed with this bridge and callback before the scanner starts, so a result
        // has a target; if arming or launching throws, deliver is called with an empty string.
        try { ScanBridge.arm(this, cb); QrScanActivity.launch(act); }
        catch (Throwable t) { ScanBridge.deliver(""); }
    }

    /** 同步登录官网，返回登录结果 JSON（成功时含 user）*/
    @JavascriptInterface
    public String siteLogin(final String user, final String pass) {
        // Runs the whole login on the calling bridge thread, unlike siteLoginAsync, which uses a
        // worker thread.
        return doLogin(user, pass);
    }

    /** 持久化会话 cookie 到文件 */
    private void persistSession(String user, org.json.JSONObject cookies) {
        // Overwrites site-session.json with {user, cookies}. Null cookies are stored as an empty
        // object, so siteRestore finds a cookies key. Write errors are ignored, which leaves the
        // file absent or stale.
        try {
            File dir = act.getFilesDir();
            File f = new File(dir, "site-session.json");
            org.json.JSONObject j = new org.json.JSONObject();
            j.put("user", user);
            j.put("cookies", cookies == null ? new org.json.JSONObject() : cookies);
            java.io.FileOutputStream out = new java.io.FileOutputStream(f);
            try { out.write(j.toString().getBytes("UTF-8")); } finally { out.close(); }
        } catch (Throwable t) {}
    }

    /** 恢复持久化会话（返回 {ok,user} 或 {ok:false}）*/
    @JavascriptInterface
    public String siteRestore() {
        // Reads the file in one read into a buffer sized by its length, parses it, loads every
        // cookie into SiteSession as a string, then sets the user. Any failure, including a
        // missing cookies object, is caught and reported as ok false.
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            File dir = act.getFilesDir();
            File f = new File(dir, "site-session.json");
            // With no saved session, the method answers ok false without touching SiteSession.
            if (!f.exists()) { r.put("ok", false); return r.toString(); }
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int n = in.read(buf); in.close();
            org.json.JSONObject j = new org.json.JSONObject(new String(buf, 0, n, "UTF-8"));
            String user = j.optString("user", "");
            org.json.JSONObject cookies = j.optJSONObject("cookies");
            java.util.Iterator<String> it = cookies.keys();
            java.util.Map<String, String> m = new java.util.HashMap<String, String>();
            while (it.hasNext()) { String k = it.next(); m.put(k, cookies.optString(k)); }
            SiteSession.setCookies(m);
            SiteSession.setUser(user);
            r.put("ok", true); r.put("user", user);
        } catch (Throwable t) { try { r.put("ok", false); } catch (Exception e) {} }
        return r.toString();
    }

    /** 登出：清空会话 + 删除持久化文件 */
    @JavascriptInterface
    public void siteLogout() {
        // Cookies are cleared in memory first, then the saved file is deleted, so a later
        // siteRestore answers ok false.
        SiteSession.clearCookies();
        try {
            File dir = act.getFilesDir();
            new File(dir, "site-session.json").delete();
        } catch (Throwable t) {}
    }

    /** 后台线程校验 token */
    @JavascriptInterface
    public void siteVerifyAsync(final String token) {
        // The argument is stored as VerifyTask's callback name, and the verify result is delivered
        // by calling it.
        new Thread(new VerifyTask(this, token)).start();
    }

    /** 删除持久化会话文件 */
    public void dropSessionFile() {
        // Not exposed to JS; VerifyTask calls it when verification reports expired.
        try {
            File dir = act.getFilesDir();
            new File(dir, "site-session.json").delete();
        } catch (Throwable t) {}
    }

    /** 讯息鉴权（后台线程，结果经回调 cb 返回）*/
    @JavascriptInterface
    public void msgAuthAsync(final String cb) {
        // Auth always uses the fixed /api/msg/auth path with no body.
        new Thread(new MsgHttpTask(this, "auth", "/api/msg/auth", null, cb)).start();
    }

    /** 讯息 GET（后台线程，结果经回调 cb 返回）*/
    @JavascriptInterface
    public void msgGetAsync(final String path, final String cb) {
        new Thread(new MsgHttpTask(this, "get", path, null, cb)).start();
    }

    /** 讯息 POST（后台线程，结果经回调 cb 返回）*/
    @JavascriptInterface
    public void msgPostAsync(final String path, final String json, final String cb) {
        new Thread(new MsgHttpTask(this, "post", path, json, cb)).start();
    }

    /** 保存讯息 token，并按开关排期轮询 */
    @JavascriptInterface
    public String msgSaveTok(String tok) {
        // Example: stored "a" and new "b" resets lastSum to -1; no stored token, or the same
        // token, leaves it unchanged. The new token is then saved and the channel created, and
        // polling is scheduled only while message notify is on.
        try {
             // 换 token 时重置 lastSum，下轮重建基准
             String ot=ChatPrefs.msgToken(act); if(ot!=null&&ot.length()>0&&!ot.equals(tok)) ChatPrefs.setLastSum(act,-1);
             ChatPrefs.setMsgToken(act,tok); ChatPrefs.ensureChannel(act);
             if(ChatPrefs.isMsgNotifyOn(act)) ChatWatchSetter.scheduleNext(act);
            return "{\"ok\":true}"; } catch(Throwable t){ return "{\"ok\":false}"; } }
    /** 讯息通知开关状态 */
    @JavascriptInterface
    public String msgNotifyGet() { try { return "{\"ok\":true,\"on\":"+ChatPrefs.isMsgNotifyOn(act)+"}"; } catch(Throwable t){ return "{\"ok\":false,\"on\":true}"; } }
    /** 设讯息通知开关：保存，开即排期轮询，关即撤 */
    @JavascriptInterface
    public String msgNotifySet(boolean on) { try { ChatPrefs.setMsgNotifyOn(act,on); if(on) ChatWatchSetter.scheduleNext(act); else ChatWatchSetter.cancel(act); return "{\"ok\":true,\"on\":"+on+"}"; } catch(Throwable t){ return "{\"ok\":false}"; } }

    /** 查询未读讯息（后台线程，结果经回调 cb 返回）*/
    @JavascriptInterface
    public void chatUnreadAsync(final String cb) {
        // The task reads the message token from ChatPrefs on the worker thread, not here.
        new Thread(new ChatUnreadTask(this, cb)).start();
    }

    /** 新消息轮询开关与间隔：保存，开即排期，关即撤 */
    @JavascriptInterface
    public String chatWatchSet(boolean on, int minutes) {
        // The reply reads minutes back from ChatPrefs.interval instead of echoing the argument, so
        // the page sees the value the prefs hold.
        ChatPrefs.save(act, on, minutes);
        if (on) ChatWatchSetter.scheduleNext(act); else ChatWatchSetter.cancel(act);
        return "{\"ok\":true,\"on\":" + on + ",\"minutes\":" + ChatPrefs.interval(act) + "}";
    }

    /** 新消息轮询开关状态（供页面回填）*/
    @JavascriptInterface
    public String chatWatchGet() {
        return "{\"on\":" + ChatPrefs.isOn(act) + ",\"minutes\":" + ChatPrefs.interval(act) + "}";
    }

    /** 学习提醒：读 {on,hour,min} */
    @JavascriptInterface
    public String reminderGet() {
        // If building the JSON fails, the reply is off at 7:00.
        try {
            org.json.JSONObject j = new org.json.JSONObject();
            j.put("on", ReminderPrefs.isOn(act));
            j.put("hour", ReminderPrefs.hour(act));
            j.put("min", ReminderPrefs.minute(act));
            return j.toString();
        } catch (Throwable t) { return "{\"on\":false,\"hour\":7,\"min\":0}"; }
    }

    /** 学习提醒：设开关+时刻。落存+建渠道；开即(Android13+)申请通知权限+排闹钟，关即撤闹钟 */
    @JavascriptInterface
    public String reminderSet(boolean on, int hour, int min) {
        try {
            // Clamps to a valid time of day, e.g. hour 25 becomes 23 and min -5 becomes 0; both
            // the stored and the echoed values use the clamped numbers.
            if (hour < 0) hour = 0; if (hour > 23) hour = 23;
            if (min < 0) min = 0; if (min > 59) min = 59;
            ReminderPrefs.save(act, on, hour, min);
            // The channel is created whether the reminder is turned on or off.
            ReminderPrefs.ensureChannel(act);
            if (on) {
                // The permission request is not awaited; the alarm is scheduled whatever the user
                // answers.
                requestNotifyPermission();
                AlarmSetter.schedule(act);
                return "{\"ok\":true,\"on\":true,\"hour\":" + hour + ",\"min\":" + min + "}";
            } else {
                AlarmSetter.cancel(act);
                return "{\"ok\":true,\"on\":false,\"hour\":" + hour + ",\"min\":" + min + "}";
            }
        } catch (Throwable t) {
            // Double quotes in the message become apostrophes so the hand-built JSON stays
            // parseable; a null message gives the text "null".
            return "{\"ok\":false,\"err\":\"" + String.valueOf(t.getMessage()).replace("\"", "'") + "\"}";
        }
    }

    /** 申请 POST_NOTIFICATIONS（Android 13+）*/
    private void requestNotifyPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, there is
            // nothing to request.
            if (android.os.Build.VERSION.SDK_INT < 33) return;
            if (act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            // The user's answer arrives in the activity's onRequestPermissionsResult with this
            // request code.
            act.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9911);
        } catch (Throwable t) {}
    }

    /** 打开 http(s) 链接：官网页在应用内阅读，其余交系统打开 */
    @JavascriptInterface
    public void openUrl(String url) {
        try {
            // Only strings starting with "http" pass, which covers http and https; the check is
            // case-sensitive.
            if (url == null || !url.startsWith("http")) return;
            // A URL containing Config.HOST_SITE anywhere, whether in host, path or query, opens in
            // SiteReaderActivity instead of an external app.
            if (url.indexOf(Config.HOST_SITE) >= 0) { SiteReaderActivity.open(act, url); return; }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable t) {}
    }

    /** 将 dataURL(JPEG/PNG) 写入相册，返回 {ok,uri}（失败 {ok:false,err}）*/
    @JavascriptInterface
    public String saveImage(String dataUrl, String name) {
        try {
            // A null result means there was no data URL or the MediaStore insert returned nothing.
            Uri uri = writeImage(dataUrl, name);
            if (uri == null) return "{\"ok\":false,\"err\":\"写入失败\"}";
            return "{\"ok\":true,\"uri\":\"" + uri.toString() + "\"}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"err\":\"" + String.valueOf(t.getMessage()).replace("\"", "'") + "\"}";
        }
    }

    /** 写入相册后调起系统图片分享 */
    @JavascriptInterface
    public String shareImage(String dataUrl, String name) {
        try {
            Uri uri = writeImage(dataUrl, name);
            if (uri == null) return "{\"ok\":false,\"err\":\"写入失败\"}";
            // Sharing starts only after the image was written and has a Uri.
            ImageSharer.share(act, uri, "分享推广海报");
            return "{\"ok\":true}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"err\":\"" + String.valueOf(t.getMessage()).replace("\"", "'") + "\"}";
        }
    }

    /**
     * JPEG is chosen only if the string contains image/jpeg; anything else is written as PNG. The
     * Base64 text is everything after the first comma, or the whole string when there is no comma
     * or the comma is first. The name is base-millis plus extension, e.g. "card" gives
     * card-<millis>.jpg, and an empty name falls back to selah-poster.
     */
    private Uri writeImage(String dataUrl, String name) throws Exception {
        if (dataUrl == null) return null;
        boolean jpeg = dataUrl.indexOf("image/jpeg") >= 0;
        int comma = dataUrl.indexOf(',');
        String b64 = comma > 0 ? dataUrl.substring(comma + 1) : dataUrl;
        byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
        String base = (name == null || name.length() == 0) ? "selah-poster" : name;
        String fname = base + "-" + System.currentTimeMillis() + (jpeg ? ".jpg" : ".png");

        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fname);
        v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            v.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Selah");
            Uri uri = act.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) return null;
            java.io.OutputStream os = act.getContentResolver().openOutputStream(uri);
            try { os.write(data); os.flush(); } finally { os.close(); }
            return uri;
        } else {
            @SuppressWarnings("deprecation")
            File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Selah");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, fname);
            java.io.FileOutputStream os = new java.io.FileOutputStream(f);
            try { os.write(data); os.flush(); } finally { os.close(); }
            android.media.MediaScannerConnection.scanFile(act, new String[]{f.getAbsolutePath()}, new String[]{jpeg ? "image/jpeg" : "image/png"}, null);
            return Uri.fromFile(f);
        }
    }

    /** 调系统分享面板发文本 */
    @JavascriptInterface
    public void shareText(String text, String subject) {
        // Starting the chooser is posted to the UI thread.
        act.runOnUiThread(new ShareTask(act, text, subject));
    }

    /** 复制文本到剪贴板 */
    @JavascriptInterface
    public void copyText(String text) {
        // Clipboard access and the toast are posted to the UI thread.
        act.runOnUiThread(new CopyTask(act, text));
    }
    /** 当前是否已登录官网 */
    @JavascriptInterface
    public boolean siteLoggedIn() { return SiteSession.hasCookies(); }
    /** 当前登录用户名 */
    @JavascriptInterface
    public String siteUser() { return SiteSession.getUser(); }
    // 同步接口
    @JavascriptInterface
    public String siteGet(String path) { return SiteSession.getPage(path); }
    @JavascriptInterface
    public String siteAjax(String json) { return doAjax(json); }

/**
 * kind selects the call, and any unrecognized kind falls through to ajax. A null result becomes
 * "", and JSONObject.quote turns it into a JS string literal. For example, result {"a":1} with cb
 * "f" runs f("{\"a\":1}"); so the page receives text to parse. cb is inserted as is, as a function
 * expression.
 */
private static class NetTask implements Runnable { private final JsBridge bridge; private final String kind,a1,a2,cb;
            NetTask(JsBridge b, String k, String x, String y, String c){bridge=b;kind=k;a1=x;a2=y;cb=c;}
            public void run() {
                String res;
                try {
                    if ("get".equals(kind)) res = SiteSession.getPage(a1);
                    else if ("login".equals(kind)) res = bridge.doLogin(a1, a2);
                    else if ("post".equals(kind)) res = bridge.doPost(a1, a2);
                    else res = bridge.doAjax(a1);   // ajax（默认）
                } catch (Throwable t) { res = "{\"success\":false,\"data\":\"NETWORK:bridge\"}"; }
                if (res == null) res = "";
                String js = cb + "(" + org.json.JSONObject.quote(res) + ");";
                bridge.evalJs(js);
            }
        }
/**
 * On expired, only the session file is deleted here; the verify JSON is then passed to the
 * callback as a quoted string.
 */
private static class VerifyTask implements Runnable { private final JsBridge bridge; private final String cb;
    VerifyTask(JsBridge b, String c){ bridge=b; cb=c; }
    public void run() {
        org.json.JSONObject r = SiteSession.verify();
        if (r.optBoolean("expired")) bridge.dropSessionFile();
        bridge.evalJs(cb + "(" + org.json.JSONObject.quote(r.toString()) + ");");
    }
}
/**
 * A null summary is replaced by a fixed ok:false JSON, so the callback always receives a string.
 */
private static class ChatUnreadTask implements Runnable { private final JsBridge bridge; private final String cb;
    ChatUnreadTask(JsBridge b, String c){ bridge=b; cb=c; }
    public void run() {
        org.json.JSONObject j = MsgWatch.fetchSummary(ChatPrefs.msgToken(bridge.act));
        String res = j == null ? "{\"ok\":false,\"error\":\"summary\"}" : j.toString();
        bridge.evalJs(cb + "(" + org.json.JSONObject.quote(res) + ");");
    }
}
/**
 * Null text or subject is sent as an empty string; the chooser lets the user pick the target app.
 */
private static class ShareTask implements Runnable { private final Activity activity; private final String text,subject;
    ShareTask(Activity activity, String text, String subject){ this.activity=activity; this.text=text; this.subject=subject; }
    public void run() {
        try {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("text/plain");
            si.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            si.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
            activity.startActivity(Intent.createChooser(si, "分享到"));
        } catch (Throwable t) {}
    }
}
/**
 * Copies under the clip label Selah and then shows a short confirmation toast; null text copies an
 * empty string.
 */
private static class CopyTask implements Runnable { private final Activity activity; private final String text;
    CopyTask(Activity activity, String text){ this.activity=activity; this.text=text; }
    public void run() { try { ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Selah", text == null ? "" : text));
            android.widget.Toast.makeText(activity, "已复制", android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {}
    }
}
}
