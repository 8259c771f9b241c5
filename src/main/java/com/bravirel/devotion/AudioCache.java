package com.bravirel.devotion;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 离线音乐缓存，按页面的 originId 存在 files/music 下。
 * 下载中写 id.part，完整后改名为 id；失败时删掉 .part。
 */
public final class AudioCache {

    private AudioCache() {}

    private static File file(Context ctx, String id, String suffix) {
        File dir = new File(ctx.getFilesDir(), "music");
        dir.mkdirs();
        return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + suffix);
    }

    /** 已下完的本地路径；没有时返回空串。 */
    public static String localPath(Context ctx, String id) {
        File f = file(ctx, id, "");
        return f.exists() ? f.getAbsolutePath() : "";
    }

    /** 已缓存的字节数（下载中为已写入的部分）。 */
    public static long bytes(Context ctx, String id) {
        File f = file(ctx, id, "");
        return f.exists() ? f.length() : file(ctx, id, ".part").length();
    }

    public static long totalBytes(Context ctx) {
        long n = 0;
        File[] fs = new File(ctx.getFilesDir(), "music").listFiles();
        if (fs != null) for (File f : fs) n += f.length();
        return n;
    }

    public static void remove(Context ctx, String id) {
        file(ctx, id, "").delete();
        file(ctx, id, ".part").delete();
    }

    /** 下载 url 存到 id 名下，返回 {"ok":true,...}；失败时抛出异常，不留半截文件。 */
    public static String download(Context ctx, String url, String id) throws Exception {
        File part = file(ctx, id, ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                Beat.copy(c.getInputStream(), new FileOutputStream(part));
            } finally {
                c.disconnect();
            }
            File f = file(ctx, id, "");
            if (!part.renameTo(f)) throw new IOException("rename");
            return "{\"ok\":true,\"id\":" + JSONObject.quote(id) + ",\"path\":" + JSONObject.quote(f.getAbsolutePath())
                + ",\"bytes\":" + f.length() + "}";
        } catch (Exception e) {
            part.delete();
            throw e;
        }
    }
}
