package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Update check, automatic and manual. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After public void down() throws Exception { Stub.stop(); }

    private static String awaitToast() throws Exception {
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void newerVersionShowsDialogThreeSecondsAfterStart() throws Exception {
        Stub.start("version=1.10.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 v1.10.0", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(Stub.base() + "/media/devotion-1.10.0.apk", it.getDataString());
    }

    @Test public void sameVersionIsSilentOnStartAndToastsWhenAsked() throws Exception {
        Stub.start("version=1.0.0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateChecker.check(a, false).join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        Stub.bridge(Stub.web(a)).checkUpdate();
        assertEquals("已是最新版本 v1.0.0", awaitToast());
    }

    @Test public void serverDownToastsOnlyWhenAsked() throws Exception {
        Stub.base();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateChecker.check(a, false).join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        Stub.bridge(Stub.web(a)).checkUpdate();
        assertEquals("检查更新失败，请稍后再试", awaitToast());
    }

    @Test public void versionsCompareNumericallyPartByPart() {
        assertTrue(UpdateChecker.compare("1.10.0", "1.9.0") > 0);
        assertTrue(UpdateChecker.compare("1.2", "1.2.1") < 0);
        assertEquals(0, UpdateChecker.compare("1.0", "1.0.0"));
        assertEquals(0, UpdateChecker.compare("2.0.0-beta", "2.0.0"));
    }
}
