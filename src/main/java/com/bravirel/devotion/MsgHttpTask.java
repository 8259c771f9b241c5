/*
 * Whichever thread runs this task makes one blocking HTTP call and then passes the response text
 * to the page. The response is sent through bridge.evalJs by calling the JS expression cb with the
 * text as a single string argument. Network failures and empty results are turned into small
 * {"ok":false} JSON strings, so the callback always gets text to parse.
 */
package com.bravirel.devotion;

import org.json.JSONObject;

/**
 * 站内消息网络请求：经原生 HttpURLConnection 对 BASE + path 发 GET/POST，
 * 把响应文本回传给 JS 回调 cb。kind=auth 时由原生注入站点 cookie 作为请求体。
 */
public class MsgHttpTask implements Runnable {
    public static final String BASE = Config.API;
    private final JsBridge bridge;
    /**
     * cb is put into the script exactly as given, so it must be a JS expression that can be
     * called.
     */
    private final String kind, path, json, cb;
    public MsgHttpTask(JsBridge bridge, String kind, String path, String json, String cb) {
        this.bridge = bridge; this.kind = kind; this.path = path; this.json = json; this.cb = cb;
    }
    @Override public void run() {
        String result;
        try { result = call(); }
        catch (Throwable t) { result = "{\"ok\":false,\"error\":\"net:" + t.getClass().getSimpleName() + "\"}"; }
        try {
            if (result == null) result = "{\"ok\":false,\"error\":\"empty\"}";
            // JSONObject.quote turns the text into a JS string literal, so cb receives the raw
            // response and must parse it itself.
            bridge.evalJs(cb + "(" + JSONObject.quote(result) + ");");
        } catch (Throwable e) { /* 回调失败忽略 */ }
    }
    private String call() throws Exception {
        // Every kind other than exactly "get" posts, including null and "auth".
        boolean post = !"get".equals(kind);
        String body = json;
        // For auth, json is ignored and the body becomes {"cookie":"..."}, with an empty string
        // when there is no cookie header.
        if ("auth".equals(kind)) { // login：自动注入站点 cookie
            String c = SiteSession.cookieHeader();
            JSONObject o = new JSONObject(); o.put("cookie", c == null ? "" : c);
            body = o.toString(); post = true;
        }
        java.net.HttpURLConnection con =
            (java.net.HttpURLConnection) new java.net.URL(BASE + path).openConnection();
        con.setConnectTimeout(12000); con.setReadTimeout(20000);
        con.setRequestMethod(post ? "POST" : "GET");
        con.setRequestProperty("Accept", "application/json");
        if (post) {
            // A null body is sent as "{}". The length is the UTF-8 byte count, so multibyte text
            // matches the fixed-length header.
            byte[] b = (body == null ? "{}" : body).getBytes("UTF-8");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            con.setFixedLengthStreamingMode(b.length);
            java.io.OutputStream os = con.getOutputStream();
            try { os.write(b); os.flush(); } finally { os.close(); }
        }
        try {
            int code = con.getResponseCode();
            // For status codes of 400 and up the error stream is read, so the server's error body
            // still reaches the page; if that stream is null the result is a code such as
            // "http404".
            java.io.InputStream is = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            if (is == null) return "{\"ok\":false,\"error\":\"http" + code + "\"}";
            StringBuilder sb = new StringBuilder();
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            // readLine drops line breaks, so the text is returned as a single line.
            try { String line; while ((line = br.readLine()) != null) sb.append(line); } finally { br.close(); }
            return sb.toString();
        } finally { con.disconnect(); }
    }
}
