/*
 * Appends one timestamped line per call to a small text file in the external files directory, or
 * the internal one when that is unavailable, then trims it to the last MAX_LINES lines. log reads
 * the file back and clear deletes it. Each line carries the app version, the SDK level and the
 * step text. Every method swallows its own failures, so calling them never disturbs startup.
 */
package com.bravirel.devotion;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 启动阶段标记日志。
 * 记下每一步是否走到，便于下次打开时看到上次在哪一步断掉。
 * 落盘到外部 files 目录（不可用时退回内部 files 目录），只保留最近 MAX_LINES 行。
 */
public final class Startup {

    private static final String FILE_NAME = "startup-log.txt";
    private static final int MAX_LINES = 60;

    private Startup() {}

    public static void mark(Context ctx, String step) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            File f = new File(dir, FILE_NAME);
            String prev = "";
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[(int) f.length()];
                int n = fis.read(buf);
                fis.close();
                if (n > 0) prev = new String(buf, 0, n, "UTF-8");
            }
            String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            // Fields are separated by two spaces and the step text is written as given, so a
            // newline inside it adds extra lines.
            String line = time + "  v" + version(ctx) + "  API" + Build.VERSION.SDK_INT + "  " + step + "\n";
            prev = prev + line;
            String[] lines = prev.split("\n");
            // Example: with 60 lines already stored, the new line makes 61, so the loop starts at
            // index 1 and keeps the last 60.
            if (lines.length > MAX_LINES) {
                StringBuilder sb = new StringBuilder();
                for (int i = lines.length - MAX_LINES; i < lines.length; i++) sb.append(lines[i]).append('\n');
                prev = sb.toString();
            }
            // The file is rewritten whole rather than appended to.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
                w.write(prev);
                w.close();
            } finally {
                fos.close();
            }
        } catch (Throwable ignore) {
        }
    }

    public static String log(Context ctx) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            File f = new File(dir, FILE_NAME);
            // A missing file, an empty file and a read error each return their own placeholder
            // text instead of throwing.
            if (!f.exists()) return "(暂无启动记录)";
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            fis.close();
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "(空)";
        } catch (Exception e) {
            return "(读取失败)";
        }
    }

    public static void clear(Context ctx) {
        try {
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) dir = ctx.getFilesDir();
            new File(dir, FILE_NAME).delete();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Falls back to "?" when the package lookup throws.
     */
    static String version(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
