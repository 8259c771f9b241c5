package com.bravirel.devotion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the host does and keeps its WebView and the bridge it registered. */
abstract class BridgeTest {
    ActivityController<MainActivity> c;
    MainActivity act;
    WebView web;
    JsBridge bridge;

    @Before public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        act = c.get();
        web = Stub.web(act);
        bridge = Stub.bridge(web);
    }

    /** The JSON that the bridge handed to the page's callback cb. */
    JSONObject callback(String cb) throws Exception {
        return new JSONObject(Stub.args(Stub.awaitJs(web, cb + "(")).getString(0));
    }
}
