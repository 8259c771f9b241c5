package com.bravirel.devotion;

import android.content.Context;
import android.content.SharedPreferences;

/** 每日学习提醒的设置：开关与时刻，默认关、7:00。 */
public final class ReminderPrefs {

    static final String CHANNEL = "reminder";

    private ReminderPrefs() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context ctx) { return sp(ctx).getBoolean("on", false); }

    public static int hour(Context ctx) { return sp(ctx).getInt("hour", 7); }

    public static int minute(Context ctx) { return sp(ctx).getInt("min", 0); }

    public static void save(Context ctx, boolean on, int hour, int min) {
        sp(ctx).edit().putBoolean("on", on).putInt("hour", hour).putInt("min", min).apply();
    }

    public static void ensureChannel(Context ctx) {
        ChatPrefs.channel(ctx, CHANNEL, "每日学习提醒");
    }
}
