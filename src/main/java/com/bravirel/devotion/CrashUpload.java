package com.bravirel.devotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * 崩溃上报：后台线程把还没发过的崩溃记录 POST 到 /api/crash，并记下发过的内容，
 * 同一份记录只发一次；记录本身留给 lastCrash，直到 clearCrash。
 */
public final class CrashUpload {

    private CrashUpload() {}

    /** 返回发送线程。 */
    public static Thread flush(Context ctx) {
        Thread th = new Thread(new SendTask(ctx.getApplicationContext()));
        th.start();
        return th;
    }

    private static class SendTask implements Runnable {
        private final Context ctx;
        SendTask(Context ctx) { this.ctx = ctx; }
        @Override public void run() {
            try {
                String log = CrashLog.read(ctx);
                SharedPreferences sp = ctx.getSharedPreferences("crash_upload", Context.MODE_PRIVATE);
                if (log.length() == 0 || log.equals(sp.getString("sent", ""))) return;
                Beat.call("/api/crash", "{\"version\":" + JSONObject.quote(Startup.version(ctx))
                        + ",\"api\":" + Build.VERSION.SDK_INT + ",\"log\":" + JSONObject.quote(log) + "}");
                sp.edit().putString("sent", log).apply();
            } catch (Throwable ignored) {
            }
        }
    }
}
