/*
 * Keeps one process-wide cookie jar and user name and sends the jar with each HTTP request. login
 * empties the jar, fetches the login page, posts the form, then fetches the family page to judge
 * success; verify repeats that page check without posting. getPage, ajax and postForm build a URL
 * or form body and go through request, which holds the class lock for the whole exchange, follows
 * up to five redirects by hand and merges each Set-Cookie into the jar. The synchronized accessors
 * use that same lock, so a slow request blocks cookie reads and writes from other threads until it
 * returns.
 */
package com.bravirel.devotion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 极简 WordPress 会话客户端。
 *
 * 不用第三方 HTTP 库，只用 java.net.HttpURLConnection（系统自带网络栈）。
 *
 * 登录方式：直接 POST 到 /wp-login.php（WordPress 标准表单登录），
 * 从 Set-Cookie 里拿到会话 cookie，后续请求手动带上，
 * 并把自动跟随重定向关掉以便逐跳保存服务器下发的 cookie。
 */
public final class SiteSession {

    /** 站点根地址，取自 Config。 */
    public static final String SITE = Config.SITE;

    /**
     * Cookie name to value; a later Set-Cookie with the same name overwrites the earlier one.
     * Guarded by the class lock, which every accessor and request take.
     */
    private static final Map<String, String> COOKIES = new HashMap<String, String>();
    /**
     * Changed only by setUser and reset to empty by clearCookies; login itself never sets it.
     */
    private static String userName = "";

    private SiteSession() {}

    public static synchronized void setCookies(Map<String, String> incoming) {
        // Merges rather than replaces: names already present but absent from incoming are kept.
        COOKIES.putAll(incoming);
    }

    public static synchronized String cookieHeader() {
        // Joins pairs as name=value separated by "; ", e.g. {a=1, b=2} becomes "a=1; b=2" in
        // HashMap iteration order; an empty jar gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : COOKIES.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static synchronized void clearCookies() {
        COOKIES.clear();
        userName = "";
    }

    public static synchronized Map<String, String> cookies() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new HashMap<String, String>(COOKIES);
    }

    public static synchronized boolean hasCookies() {
        return !COOKIES.isEmpty();
    }

    public static synchronized void setUser(String u) {
        userName = u;
    }

    public static synchronized String getUser() {
        return userName;
    }

    /** 登录（后台线程调用）。成功判定：family 页面可用且含登录后才有的内容。 */
    public static JSONObject login(String userOrEmail, String pass) {
        // Every outcome carries ok; failures also carry error, and the page-check branch adds
        // offline.
        JSONObject result = new JSONObject();
        try {
            // Starting from an empty jar means only cookies from this attempt are sent and
            // reported; the user name is reset as well.
            clearCookies();
            // 先 GET 一次登录页拿 cookie
            httpGetFollow(SITE + "/wp-login.php", 20000);
            // Fields are URL-encoded as UTF-8; the redirect target and testcookie go with the
            // credentials, and the POST response itself is never inspected.
            String form = "log=" + URLEncoder.encode(userOrEmail, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(pass, "UTF-8")
                    + "&rememberme=forever"
                    + "&wp-submit=" + URLEncoder.encode("登录", "UTF-8")
                    + "&redirect_to=" + URLEncoder.encode(SITE + "/my-devotional/", "UTF-8")
                    + "&testcookie=1";
            // Any redirect this POST answers with is followed inside request, and the Set-Cookie
            // headers from each hop land in the jar.
            request(SITE + "/wp-login.php", "POST", form,
                    "application/x-www-form-urlencoded", 25000);
            // 用 family 页面验证登录是否生效（状态码 >= 500 或页面过短视作连不上）
            HttpResult chk = httpGetFollow(SITE + "/my-family/", 20000);
            // request either returns a result or throws, so these guards only default the code to
            // 0 and the body to empty.
            int code = chk == null ? 0 : chk.code;
            String body = chk == null || chk.body == null ? "" : chk.body;
            // A body under 200 characters, e.g. an empty reply with status 200, counts as offline
            // rather than as a wrong password.
            boolean offline = (code >= 500 || body.length() < 200);
            boolean ok = !offline && (body.contains("我的小家") || body.contains("action=logout"));
            result.put("ok", ok);
            // The cookie snapshot is included even when ok is false.
            result.put("cookies", new JSONObject(cookies()));
            if (!ok) {
                result.put("error", offline ? "网站暂时连不上（服务器 502），过一会儿再试" : "账号或密码不对");
                result.put("offline", offline);
            }
        } catch (Throwable e) {
            // Exceptions, including a timeout on any of the three requests, yield ok=false with
            // the exception's simple class name and no offline flag.
            try {
                result.put("ok", false);
                result.put("error", e.getClass().getSimpleName());
            } catch (Exception ignore) {}
        }
        return result;
    }

    /** 根据页面内容判定是否处于未登录状态（空白或过短的页面也按未登录算） */
    public static boolean looksLoggedOut(String body) {
        // null and any body under 200 characters count as logged out.
        if (body == null || body.length() < 200) return true;
        // Each remaining test is an independent marker of a login form or prompt; one match is
        // enough.
        if (body.contains("wp-login.php") && body.contains("user_login")) return true;
        if (body.contains("name=\"log\"") && body.contains("name=\"pwd\"")) return true;
        if (body.contains("请先登录")) return true;
        return false;
    }

    /** 原生层确认会话是否有效：在后台线程调用（会发网络请求） */
    public static JSONObject verify() {
        JSONObject r = new JSONObject();
        try {
            // With no cookies there is nothing to check, so it reports expired without any network
            // call.
            if (!hasCookies()) {
                r.put("ok", false);
                r.put("expired", true);
                return r;
            }
            // 用 family 页验证登录态（状态码 >= 500 视作连不上）
            HttpResult page = null;
            // A failed fetch is swallowed here so that page stays null, body becomes empty and the
            // offline branch below handles it instead of the outer catch.
            try { page = httpGetFollow(SITE + "/my-family/", 25000); } catch (Throwable e) {}
            String body = page == null || page.body == null ? "" : page.body;
            // out is true when a login marker appears or when neither logged-in marker is present.
            boolean out = looksLoggedOut(body) || !(body.contains("我的小家") || body.contains("action=logout"));
            // This check must stay before the "out" branch. An empty body or a 5xx error page also
            // makes "out" true and would otherwise clear the cookies.
            if (body.length() == 0 || page.code >= 500) {
                // 拉不到页面或服务器出错：不能断言掉线，不清 cookie，只提示
                r.put("ok", false);
                // expired=false tells the caller the session may still be valid, and the cookies
                // stay in the jar.
                r.put("expired", false);
                r.put("offline", true);
                return r;
            }
            if (out) {
                clearCookies(); // 真掉线了才清
                r.put("ok", false);
                r.put("expired", true);
            } else {
                r.put("ok", true);
                // Reports whatever name setUser last stored, which may be empty.
                r.put("user", getUser());
            }
        } catch (Throwable e) {
            try {
                // Any other failure also leaves expired false and keeps the cookies.
                r.put("ok", false);
                r.put("expired", false);
            } catch (Exception ignore) {}
        }
        return r;
    }

    /**
     * 拉取一个页面的 HTML（跟随重定向，跟随期间持续保存 set-cookie）。
     * 在后台线程调用，返回原始 HTML 字符串；失败时返回空串。
     */
    public static String getPage(String url) {
        if (url == null) url = "";
        try {
            // Anything starting with http is used as is; other paths are joined to SITE with one
            // leading slash, e.g. "my-family/" becomes SITE + "/my-family/".
            String full = url.startsWith("http") ? url : SITE + (url.startsWith("/") ? url : ("/" + url));
            HttpResult r = httpGetFollow(full, 25000);
            // Error pages come back too, since request reads the error stream for non-2xx codes;
            // only exceptions give the empty string.
            return r.body == null ? "" : r.body;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 在站点 admin-ajax.php 上发起请求（后台线程调用，自带会话 cookie）。
     * 返回 JSON 时原样返回 body；否则合成 {"success":false,...}：
     * 400/401/403、body 为 "0" 或为空时 data 为"未登录"，其余为 "HTTP" + 状态码。
     * 网络异常返回 NETWORK: 前缀，其他异常返回 ERROR: 前缀。
     */
    public static String ajax(Map<String, String> params) {
        try {
            // Each key and value is form-encoded in UTF-8 and the pairs are joined with &.
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpResult r = request(SITE + "/wp-admin/admin-ajax.php", "POST", body.toString(),
                    "application/x-www-form-urlencoded", 40000);
            // Trimming lets a JSON body with leading whitespace still be recognised by its first
            // character.
            String t = r.body == null ? "" : r.body.trim();
            // 400/401/403，或 WP 返回 "0"/空 body，判作"未登录"
            boolean loggedOut = r.code == 400 || r.code == 401 || r.code == 403
                    || t.equals("0") || t.length() == 0;
            // Only bodies starting with '{' pass through; a JSON array or plain text is wrapped as
            // a failure even with status 200.
            if (t.length() != 0 && !t.equals("0") && t.charAt(0) == '{') return t; // 正常 JSON 响应
            JSONObject j = new JSONObject();
            j.put("success", false);
            // Example: a 500 HTML page gives data "HTTP500", while a 403 with an HTML body gives
            // "未登录".
            j.put("data", loggedOut ? "未登录" : "HTTP" + r.code);
            j.put("http", r.code);
            // At most the first 120 characters of the trimmed body are kept for diagnosis.
            j.put("snippet", t.length() > 120 ? t.substring(0, 120) : t);
            return j.toString();
        } catch (Throwable e) {
            // 连不上网=网络问题，不是登出。明确标注，不伪装成"未登录"。
            boolean net = e instanceof IOException || e instanceof UnknownHostException;
            // The reply is concatenated by hand, so producing it cannot throw a second time.
            return "{\"success\":false,\"data\":\"" + (net ? "NETWORK:" : "ERROR:")
                    + e.getClass().getSimpleName() + "\"}";
        }
    }

    /**
     * 向站内一个普通页面发 POST 表单（不用 admin-ajax）。
     * 同样自带会话 cookie、跟随重定向，返回原始 HTML。
     */
    public static String postForm(String path, Map<String, String> params) {
        if (path == null) path = "";
        try {
            // Unlike getPage, an absolute URL is not recognised; path is always appended to SITE.
            String full = SITE + (path.startsWith("/") ? path : ("/" + path));
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpResult r = request(full, "POST", body.toString(),
                    "application/x-www-form-urlencoded", 30000);
            // Non-2xx pages come back as their body; failures return a plain NETWORK: or ERROR:
            // string rather than JSON, which callers can tell apart by the prefix.
            return r.body == null ? "" : r.body;
        } catch (Throwable e) {
            boolean net = e instanceof IOException || e instanceof UnknownHostException;
            return (net ? "NETWORK:" : "ERROR:") + e.getClass().getSimpleName();
        }
    }

    /* ===================================================================
     *  HTTP 底层
     * =================================================================== */

    static class HttpResult {
        /**
         * raw holds the response bytes, body is those bytes decoded as UTF-8, and code is the
         * status of the last hop.
         */
        byte[] raw;
        String body;
        int code;
    }

    private static Map<String, String> parseSetCookies(HttpURLConnection c) {
        Map<String, String> out = new HashMap<String, String>();
        // Header index 0 is the status line, so scanning starts at 1 and stops at the first index
        // with no value.
        for (int i = 1; ; i++) {
            String v = c.getHeaderField(i);
            if (v == null) break;
            String k = c.getHeaderFieldKey(i);
            if ("Set-Cookie".equalsIgnoreCase(k) && v.length() > 0) {
                // Only the name=value part before the first ';' is kept; attributes such as Path
                // or Expires are dropped.
                String pair = v.split(";")[0];
                int eq = pair.indexOf('=');
                // Both name and value must be non-empty: "a=" and "=b" are skipped.
                if (eq > 0 && pair.length() > eq + 1) {
                    // When one response sets the same name twice, the later header wins.
                    out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return out;
    }

    private static HttpResult request(String url, String method, String body,
                                      String contentType, int timeout) throws Exception {
        // The class lock is held from the first connection to the last read, so requests from
        // different threads run one at a time and the jar cannot change mid-exchange.
        synchronized (SiteSession.class) {
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            // Redirects are followed by hand below so the Set-Cookie headers of each hop can be
            // saved; automatic following would hide them.
            c.setInstanceFollowRedirects(false);
            String cookie = cookieHeader();
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36 SelahApp");
            // An empty jar still sends an empty Cookie header.
            c.setRequestProperty("Cookie", cookie);
            // Only POST with a non-null body writes a request body; GET passes null for both the
            // body and the content type.
            if ("POST".equals(method) && body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            // Cookies are read before the redirect check so those set by a redirecting first
            // response are kept.
            Map<String, String> cookies = parseSetCookies(c);
            int code = c.getResponseCode();

            // 逐跳跟随重定向并保存服务端下发的新 cookie（最多 5 跳）
            int hops = 0;
            // Only 301, 302 and 303 are followed, each as a GET without the original body; after
            // five hops the fifth redirect's own response is read and returned.
            while (hops < 5 && (code == 301 || code == 302 || code == 303)) {
                // Cookies from the previous hop are merged before the next Cookie header is built,
                // so a session set on a redirect reaches the next hop.
                COOKIES.putAll(cookies);
                String loc = c.getHeaderField("Location");
                // A redirect with no Location ends the loop, and its own response is read as the
                // final one.
                if (loc == null) break;
                // A Location starting with "/" is resolved against SITE. Any other value is used
                // as given, and gets the cookies only on SITE's own scheme and host.
                if (loc.startsWith("/")) loc = SITE + loc;
                URL site = new URL(SITE);
                c.disconnect();
                u = new URL(loc);
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36 SelahApp");
                // Example: with SITE on https, a Location to the same host over http, or to any
                // other host, is requested without cookies.
                if (u.getProtocol().equals(site.getProtocol()) && u.getHost().equalsIgnoreCase(site.getHost()))
                    c.setRequestProperty("Cookie", cookieHeader());
                // Unlike on the first connection, the code is read here before the cookies; both
                // still come from the same response.
                code = c.getResponseCode();
                cookies = parseSetCookies(c);
                hops++;
            }
            // Merges the last hop's cookies; for a response that never redirected this is the only
            // merge.
            COOKIES.putAll(cookies);

            // 读响应体（8KB 块缓冲）
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is;
            // Non-2xx statuses make getInputStream throw, so the error stream supplies the body of
            // error pages; it can be null, which gives an empty body.
            try {
                is = c.getInputStream();
            } catch (Exception e) {
                is = c.getErrorStream();
            }
            if (is != null) {
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at end of stream; a zero-length read would also end the
                    // loop.
                    while ((n = is.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                } finally {
                    is.close();
                    c.disconnect();
                }
            }
            HttpResult r = new HttpResult();
            r.raw = bos.toByteArray();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            r.body = new String(r.raw, "UTF-8");
            r.code = code;
            c.disconnect();
            return r;
        }
    }

    private static HttpResult httpGetFollow(String url, int timeout) throws Exception {
        return request(url, "GET", null, null, timeout);
    }
}
