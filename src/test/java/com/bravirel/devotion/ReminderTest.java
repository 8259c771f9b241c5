package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Daily study reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends BridgeTest {

    @BeforeClass public static void up() throws Exception { Stub.base(); } // no server: Config points at a free port

    @Before public void onlyTheReminderAlarm() { ChatWatchSetter.cancel(act); }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm is at hour:min:00, after now and within a day. */
    private static void assertNextAt(long at, int hour, int min) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(at);
        assertEquals(hour * 60 + min, t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE));
        assertEquals(0, at % 60000);
        long now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + 24 * 3600000L);
    }

    @Test public void setAlarmFiresNotificationAndReArms() throws Exception {
        assertEquals("{\"on\":false,\"hour\":7,\"min\":0}", bridge.reminderGet());
        assertEquals("{\"ok\":true,\"on\":true,\"hour\":6,\"min\":30}", bridge.reminderSet(true, 6, 30));
        assertEquals("{\"on\":true,\"hour\":6,\"min\":30}", bridge.reminderGet());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNextAt(alarm.triggerAtTime, 6, 30);

        alarms().fireAlarm(alarm);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ReminderPrefs.CHANNEL, n.getChannelId());
        assertNotNull("next day's alarm", alarms().peekNextScheduledAlarm());

        assertTrue(bridge.reminderSet(false, 6, 30).contains("\"on\":false"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void timeAlreadyPastGoesToTomorrowAndOutOfRangeIsClamped() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        int h = past.get(Calendar.HOUR_OF_DAY), m = past.get(Calendar.MINUTE);
        bridge.reminderSet(true, h, m);
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at - System.currentTimeMillis() > 23 * 3600000L);
        assertNextAt(at, h, m);

        assertEquals("{\"ok\":true,\"on\":true,\"hour\":23,\"min\":0}", bridge.reminderSet(true, 25, -3));
    }

    @Test public void restartReArmsAReminderThatIsOn() {
        ReminderPrefs.save(act, true, 21, 15);
        ChatPrefs.setMsgNotifyOn(act, false); // only the reminder's alarm
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        AlarmSetter.cancel(act);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNextAt(shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 21, 15);
    }
}
