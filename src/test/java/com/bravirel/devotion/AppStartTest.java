package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start and diagnostics. Also the start command: prints the page and version. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends BridgeTest {

    @BeforeClass public static void up() throws Exception { Stub.start(); }
    @AfterClass public static void down() throws Exception { Stub.stop(); }

    @Test public void startLoadsPageWithBridgeAndDeepLinks() throws Exception {
        System.out.println("loaded page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("version name: " + bridge.versionName());
        assertEquals("file:///android_asset/app/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("1.0.0", bridge.versionName());
        assertTrue(bridge.startupLog().contains("已加载 index.html"));

        String beats = "";
        for (int i = 0; i < 500 && !beats.contains("1.0.0"); i++) { Thread.sleep(10); beats = Beat.call("/api/beat", null); }
        assertTrue(beats, beats.contains("{\"version\":\"1.0.0\",\"api\":35}"));

        c.newIntent(new Intent().putExtra("open_view", "msg"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("window.__goMsg && window.__goMsg();", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void crashIsKeptUploadedOnceAndCleared() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler()
            .uncaughtException(new Thread("worker-7"), new IllegalStateException("boom"));
        String crash = bridge.lastCrash();
        assertTrue(crash, crash.contains("线程 worker-7") && crash.contains("IllegalStateException: boom"));

        CrashUpload.flush(act).join();
        CrashUpload.flush(act).join();
        JSONObject sent = new JSONObject(Beat.call("/api/crash", null));
        assertEquals(1, sent.getJSONArray("items").length());
        assertEquals(crash, sent.getJSONArray("items").getJSONObject(0).getString("log"));
        assertEquals("still there until cleared", crash, bridge.lastCrash());

        bridge.clearCrash();
        assertEquals("", bridge.lastCrash());
        assertEquals("(暂无启动记录)", bridge.startupLog());
    }
}
