package com.bravirel.devotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * 应用内阅读官网页面：WebView 带上 SiteSession 的会话 cookie。
 * 被网站送到登录页时置 LOGIN_EXPIRED 并关闭，回到主页面后由 MainActivity 弹登录提示。
 */
public class SiteReaderActivity extends Activity {

    public static volatile boolean LOGIN_EXPIRED = false;
    private WebView web;

    public static void open(Activity act, String url) {
        Intent i = new Intent(act, SiteReaderActivity.class);
        i.putExtra("url", url);
        act.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieManager cm = CookieManager.getInstance();
        for (Map.Entry<String, String> e : SiteSession.cookies().entrySet()) {
            cm.setCookie(Config.SITE, e.getKey() + "=" + e.getValue());
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new ReaderClient(this));
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static class ReaderClient extends WebViewClient {
        private final Activity act;
        ReaderClient(Activity a) { act = a; }
        @Override public void onPageFinished(WebView v, String url) {
            if (url != null && url.contains("wp-login.php")) {
                LOGIN_EXPIRED = true;
                act.finish();
            }
        }
    }
}
