package com.bravirel.devotion;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * 每日学习提醒的闹钟：schedule 排到下一个设定时刻（今天未到就今天，否则明天），cancel 撤销。
 * 到点时本接收器发提醒通知（点开进 MainActivity），提醒仍开着就排好明天的。
 */
public class AlarmSetter extends BroadcastReceiver {

    private static final int NOTIF_ID = 3021;

    public static void schedule(Context ctx) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, ReminderPrefs.hour(ctx));
        c.set(Calendar.MINUTE, ReminderPrefs.minute(ctx));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        alarms(ctx).set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pending(ctx, AlarmSetter.class));
    }

    public static void cancel(Context ctx) {
        alarms(ctx).cancel(pending(ctx, AlarmSetter.class));
    }

    static AlarmManager alarms(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /** 发给接收器 receiver 的广播，排闹钟和撤闹钟用同一个。 */
    static PendingIntent pending(Context ctx, Class<?> receiver) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, receiver),
            (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ReminderPrefs.ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
            (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, ReminderPrefs.CHANNEL) : new Notification.Builder(ctx);
        Notification n = b.setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("📖 今天的灵修时间到了")
            .setContentText("打开应用，开始今天的学习")
            .setAutoCancel(true).setContentIntent(pi).build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, n);
        if (ReminderPrefs.isOn(ctx)) schedule(ctx);
    }
}
