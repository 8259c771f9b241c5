package com.bravirel.devotion;

import org.json.JSONObject;

/**
 * 音乐离线缓存下载：调用 AudioCache.download，把结果回传给 JS 回调 cb。
 */
public class MusicDlTask implements Runnable {
    private final JsBridge bridge;
    private final android.app.Activity act;
    private final String url, cb;
    public MusicDlTask(JsBridge bridge, android.app.Activity act, String url, String cb) {
        this.bridge = bridge; this.act = act; this.url = url; this.cb = cb;
    }
    @Override public void run() {
        String result;
        try { result = AudioCache.download(act, url); }
        catch (Throwable t) { result = "{\"ok\":false,\"err\":\"" + String.valueOf(t.getMessage()).replace("\"", "'") + "\"}"; }
        try { bridge.evalJsForBridge(cb + "(" + JSONObject.quote(result) + ");"); }
        catch (Throwable ignored) {}
    }
}
