package com.bravirel.devotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 检查更新：后台取 /api/app/version，与本机 versionName 逐段按数字比较。
 * 有新版弹窗（按钮交系统打开下载地址）；没有或失败时，自动检查不出声，手动检查弹 Toast。
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    /** 返回检查线程。 */
    public static Thread check(Activity act, boolean manual) {
        Thread th = new Thread(new FetchTask(act, manual));
        th.start();
        return th;
    }

    /** a 比 b 新时为正，旧时为负，相同为 0；缺的段按 0 算。 */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] p, int i) {
        String digits = i < p.length ? p[i].replaceAll("\\D.*", "") : "";
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    /** 手动检查（JsBridge.checkUpdate 在 UI 线程上跑）。 */
    public static class ManualCheck implements Runnable {
        private final Activity act;
        public ManualCheck(Activity act) { this.act = act; }
        @Override public void run() { check(act, true); }
    }

    private static class FetchTask implements Runnable {
        private final Activity act;
        private final boolean manual;
        FetchTask(Activity act, boolean manual) { this.act = act; this.manual = manual; }
        @Override public void run() {
            Runnable ui = null;
            try {
                JSONObject j = new JSONObject(Beat.call("/api/app/version", null));
                String latest = j.optString("version", "");
                String mine = Startup.version(act);
                if (latest.length() > 0 && compare(latest, mine) > 0) {
                    ui = new DialogTask(act, latest, j.optString("notes", ""), j.optString("url", ""));
                } else if (manual) {
                    ui = new ToastTask(act, "已是最新版本 v" + mine, Toast.LENGTH_SHORT);
                }
            } catch (Throwable t) {
                if (manual) ui = new ToastTask(act, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT);
            }
            if (ui != null) act.runOnUiThread(ui);
        }
    }

    private static class DialogTask implements Runnable, DialogInterface.OnClickListener {
        private final Activity act;
        private final String version, notes, url;
        DialogTask(Activity act, String version, String notes, String url) {
            this.act = act; this.version = version; this.notes = notes; this.url = url;
        }
        @Override public void run() {
            if (act.isFinishing()) return;
            new AlertDialog.Builder(act)
                .setTitle("发现新版本 v" + version)
                .setMessage(notes)
                .setPositiveButton("去下载", this)
                .setNegativeButton("以后再说", null)
                .show();
        }
        @Override public void onClick(DialogInterface d, int which) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }
}
