package com.bravirel.devotion;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录：未捕获异常时把时间、线程和堆栈写入 files 目录（与 Startup 同一目录），
 * 再交给原先的处理器。下次打开可经 lastCrash 查看。
 */
public final class CrashLog {

    private static final String FILE_NAME = "crash-log.txt";

    private CrashLog() {}

    public static void install(Context ctx) {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof Catcher) return; // 已装过
        Thread.setDefaultUncaughtExceptionHandler(new Catcher(ctx.getApplicationContext(), prev));
    }

    /** 上次崩溃的记录；没有时返回空串。 */
    public static String read(Context ctx) {
        try {
            File f = file(ctx);
            if (!f.exists()) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Beat.copy(new FileInputStream(f), bos);
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void clear(Context ctx) {
        file(ctx).delete();
    }

    private static File file(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, FILE_NAME);
    }

    private static class Catcher implements Thread.UncaughtExceptionHandler {
        private final Context ctx;
        private final Thread.UncaughtExceptionHandler prev;
        Catcher(Context ctx, Thread.UncaughtExceptionHandler prev) { this.ctx = ctx; this.prev = prev; }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                FileOutputStream fos = new FileOutputStream(file(ctx));
                try { fos.write((time + "  线程 " + t.getName() + "\n" + sw).getBytes("UTF-8")); } finally { fos.close(); }
            } catch (Throwable ignore) {
            }
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}
