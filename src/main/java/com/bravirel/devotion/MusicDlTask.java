/*
 * Runs the download for one id off the page, then calls window.__musicDone with the id and the
 * result text, if the page has defined it.
 */
package com.bravirel.devotion;

import org.json.JSONObject;

/**
 * 音乐离线缓存下载：调用 AudioCache.download 存到 id 名下，把 id 与结果回传给页面 window.__musicDone。
 */
public class MusicDlTask implements Runnable {
    private final JsBridge bridge;
    private final android.app.Activity act;
    private final String url, id;
    public MusicDlTask(JsBridge bridge, android.app.Activity act, String url, String id) {
        this.bridge = bridge; this.act = act; this.url = url; this.id = id;
    }
    @Override public void run() {
        String result;
        try { result = AudioCache.download(act, url, id); }
        catch (Throwable t) { result = "{\"ok\":false,\"err\":\"" + String.valueOf(t.getMessage()).replace("\"", "'") + "\"}"; }
        try { bridge.evalJs("window.__musicDone && window.__musicDone("
            + JSONObject.quote(id) + "," + JSONObject.quote(result) + ");"); }
        catch (Throwable ignored) {}
    }
}
