package com.bravirel.devotion;

import org.json.JSONObject;

/** 扫码结果的去处：scanQr 记下页面回调，deliver 经 JS 桥只送回一次。 */
public final class ScanBridge {

    private static JsBridge bridge;
    private static String cb;

    private ScanBridge() {}

    public static synchronized void arm(JsBridge b, String callback) {
        bridge = b;
        cb = callback;
    }

    public static synchronized void deliver(String text) {
        if (bridge == null || cb == null) return;
        bridge.evalJs(cb + "(" + JSONObject.quote(text == null ? "" : text) + ");");
        bridge = null;
        cb = null;
    }
}
