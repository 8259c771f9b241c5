package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Family messages and the new-message alert. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest extends BridgeTest {

    @BeforeClass public static void up() throws Exception { Stub.start(); }
    @AfterClass public static void down() throws Exception { Stub.stop(); }

    private String signIn(String user, String pass, String cb) throws Exception {
        bridge.siteLogin(user, pass);
        bridge.msgAuthAsync(cb);
        JSONObject r = callback(cb);
        assertEquals(user, r.getString("user"));
        bridge.msgSaveTok(r.getString("token"));
        return r.getString("token");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
    }

    @Test public void messagesAlertAndTap() throws Exception {
        String bob = signIn("bob", "hunter2", "authB");
        bridge.msgPostAsync("/api/msg/send", "{\"token\":\"" + bob + "\",\"thread\":\"1\",\"text\":\"今晚一起祷告\"}", "sent");
        assertTrue(callback("sent").getBoolean("ok"));

        String alice = signIn("alice", "secret", "authA");
        bridge.chatUnreadAsync("unread");
        assertEquals(1, callback("unread").getInt("unread"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(ChatWatchSetter.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms().fireAlarm(alarm);
        NotificationManager mgr = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(mgr);
        for (int i = 0; i < 500 && nm.size() == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("💬 我的小家", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 条新消息 · bob：今晚一起祷告", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("re-armed", alarms().peekNextScheduledAlarm());

        mgr.cancelAll();
        assertEquals(1, MsgWatch.runOnce(act));
        assertEquals("nothing new, no alert", 0, nm.size());

        c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.__goMsg"));

        bridge.msgGetAsync("/api/msg/messages?token=" + alice + "&thread=1", "read");
        assertEquals("今晚一起祷告", callback("read").getJSONArray("messages").getJSONObject(0).getString("text"));
        bridge.chatUnreadAsync("unread2");
        assertEquals(0, callback("unread2").getInt("unread"));
    }

    @Test public void switchesSetAndTakeBackTheAlarm() throws Exception {
        assertEquals("{\"ok\":true,\"on\":false}", bridge.msgNotifySet(false));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(new JSONObject(bridge.msgNotifyGet()).getBoolean("on"));
        bridge.msgNotifySet(true);
        assertNotNull(alarms().peekNextScheduledAlarm());

        assertEquals("{\"ok\":true,\"on\":false,\"minutes\":30}", bridge.chatWatchSet(false, 30));
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("{\"on\":false,\"minutes\":30}", bridge.chatWatchGet());
        long before = System.currentTimeMillis();
        bridge.chatWatchSet(true, 30);
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 30 * 60000L && at <= System.currentTimeMillis() + 30 * 60000L);
    }

    @Test public void tokenRulesAndServerDown() throws Exception {
        ChatPrefs.setMsgToken(act, "token-one-123");
        ChatPrefs.setLastSum(act, 4);
        bridge.msgSaveTok("token-one-123");
        assertEquals("same token keeps the count", 4, ChatPrefs.lastSum(act));
        bridge.msgSaveTok("token-two-456");
        assertEquals("new token resets the count", -1, ChatPrefs.lastSum(act));

        bridge.msgSaveTok("short");
        assertEquals(0, MsgWatch.runOnce(act));

        Stub.stop();
        bridge.msgAuthAsync("auth");
        JSONObject r = callback("auth");
        bridge.chatUnreadAsync("unread");
        JSONObject u = callback("unread");
        Stub.start();
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("error").startsWith("net:"));
        assertFalse(u.getBoolean("ok"));
    }
}
