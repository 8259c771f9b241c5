package com.bravirel.devotion;

import android.webkit.WebView;

/** 在 WebView 里执行一段脚本（登录提示、深链、回调都经它送回页面）。 */
public class EvalTask implements Runnable { private final WebView w; private final String js;
    EvalTask(WebView w, String js){ this.w=w; this.js=js; }
    public void run() { try { w.evaluateJavascript(js, null); } catch (Throwable t) {} }
}
