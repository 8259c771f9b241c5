package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Site login and session, session check, pages, in-app reader, other links. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest extends BridgeTest {

    @BeforeClass public static void up() throws Exception { Stub.start(); }
    @AfterClass public static void down() throws Exception { Stub.stop(); }

    @Before public void forget() { SiteSession.clearCookies(); }

    @Test public void loginRestoreLogout() throws Exception {
        JSONObject r = new JSONObject(bridge.siteLogin("alice", "secret"));
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals("alice", r.getString("user"));
        assertEquals("alice", bridge.siteUser());
        assertFalse(new File(act.getExternalFilesDir(null), "site-session.json").exists());

        SiteSession.clearCookies(); // as after a restart
        r = new JSONObject(new JsBridge(act).siteRestore());
        assertTrue(r.getBoolean("ok"));
        assertEquals("alice", bridge.siteUser());
        assertTrue(bridge.siteGet("/my-family/").contains("我的小家"));

        bridge.siteLogout();
        assertFalse(bridge.siteLoggedIn());
        assertFalse(new JSONObject(bridge.siteRestore()).getBoolean("ok"));
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        bridge.siteLoginAsync("alice", "wrong", "login");
        JSONObject r = callback("login");
        assertFalse(r.getBoolean("ok"));
        assertEquals("账号或密码不对", r.getString("error"));
        assertFalse(r.getBoolean("offline"));
    }

    @Test public void verifyLiveExpiredAndOffline() throws Exception {
        bridge.siteLogin("alice", "secret");
        bridge.siteVerifyAsync("v1");
        assertTrue(callback("v1").getBoolean("ok"));

        Stub.stop();
        bridge.siteVerifyAsync("v2");
        JSONObject off = callback("v2");
        assertTrue(off.getBoolean("offline"));
        assertFalse(off.getBoolean("expired"));
        assertTrue(bridge.siteLoggedIn());
        assertTrue(new JSONObject(bridge.siteRestore()).getBoolean("ok"));

        // a site that answers 502 with an error page is offline too, and the session stays
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Stub.port), 0);
        gateway.createContext("/", x -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes("UTF-8");
            x.sendResponseHeaders(502, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        gateway.start();
        bridge.siteVerifyAsync("v502");
        JSONObject bad = callback("v502");
        gateway.stop(0);
        Stub.start();
        assertTrue(bad.toString(), bad.getBoolean("offline"));
        assertTrue(bridge.siteLoggedIn());

        // the restarted site knows no session: expired, and the saved one is dropped
        bridge.siteVerifyAsync("v3");
        assertTrue(callback("v3").getBoolean("expired"));
        assertFalse(bridge.siteLoggedIn());
        assertFalse(new JSONObject(bridge.siteRestore()).getBoolean("ok"));
    }

    @Test public void pagesAjaxAndForms() throws Exception {
        assertEquals("未登录", new JSONObject(bridge.siteAjax("{\"action\":\"today\"}")).getString("data"));
        bridge.siteLogin("bob", "hunter2");
        bridge.siteGetAsync("my-devotional/", "page");
        assertTrue(Stub.args(Stub.awaitJs(web, "page(")).getString(0).contains("action=logout"));

        bridge.siteAjaxAsync("{\"action\":\"today\"}", "ajax");
        JSONObject data = callback("ajax").getJSONObject("data");
        assertEquals("today", data.getString("action"));
        assertEquals("bob", data.getString("user"));

        bridge.sitePostAsync("/prayer/", "{\"wish\":\"平安\"}", "post");
        assertTrue(Stub.args(Stub.awaitJs(web, "post(")).getString(0).contains("wish = 平安"));

        // a redirect to another host is followed without the session cookie
        String away = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + Stub.port + "/my-family/";
        bridge.sitePostAsync("/wp-login.php", new JSONObject().put("log", "bob").put("pwd", "hunter2")
            .put("redirect_to", away).toString(), "away");
        assertFalse(Stub.args(Stub.awaitJs(web, "away(")).getString(0).contains("我的小家"));
    }

    @Test public void siteLinksOpenInReaderUntilLoginExpires() throws Exception {
        bridge.siteLogin("alice", "secret");
        String url = Config.SITE + "/my-family/";
        bridge.openUrl(url);
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(SiteReaderActivity.class.getName(), it.getComponent().getClassName());

        SiteReaderActivity reader = Robolectric.buildActivity(SiteReaderActivity.class, it).setup().get();
        WebView rw = Stub.web(reader);
        assertEquals(url, shadowOf(rw).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(Config.SITE).contains("wordpress_logged_in="));
        shadowOf(rw).getWebViewClient().onPageFinished(rw, Config.SITE + "/wp-login.php");
        assertTrue(reader.isFinishing());

        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.__openAuth"));
        assertFalse(SiteReaderActivity.LOGIN_EXPIRED);
    }

    @Test public void otherLinksGoToTheSystem() {
        bridge.openUrl("https://example.org/a");
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.org/a", it.getDataString());

        LinkClient link = (LinkClient) shadowOf(web).getWebViewClient();
        assertTrue(link.shouldOverrideUrlLoading(web, "http://example.org/b"));
        assertEquals("http://example.org/b", shadowOf(act).getNextStartedActivity().getDataString());
        assertFalse(link.shouldOverrideUrlLoading(web, "file:///android_asset/app/index.html"));
    }
}
