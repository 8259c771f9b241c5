/*
 * Sends http and https navigations to an external app through ACTION_VIEW and lets the WebView
 * load everything else itself. Both shouldOverrideUrlLoading overloads go through handle, where
 * true means the WebView skips the load.
 */
package com.bravirel.devotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 把 http(s) 外链交给系统打开；file/about/data/javascript 及其他协议留在 WebView 内处理。
 */
public class LinkClient extends WebViewClient {
    private final Activity act;

    public LinkClient(Activity act) { this.act = act; }

    /**
     * Older string-based overload, deprecated since API 24, still called on earlier versions.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
        return handle(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // A missing request URL is passed as null, which handle answers with false.
        try { return handle(r.getUrl() == null ? null : r.getUrl().toString()); }
        catch (Throwable t) { return false; }
    }

    /**
     * Lowercasing is used only for the scheme checks; the original string is parsed so path and
     * query case are kept. If no app can take the intent, the exception returns false and the
     * WebView loads the link.
     */
    private boolean handle(String target) {
        if (target == null) return false;
        String u = target.toLowerCase();
        // Custom schemes also reach the following check and stay inside the WebView.
        if (u.startsWith("file://") || u.startsWith("about:") || u.startsWith("data:") || u.startsWith("javascript:")) return false;
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }
}
