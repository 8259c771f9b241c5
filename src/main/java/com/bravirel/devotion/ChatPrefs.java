package com.bravirel.devotion;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 站内消息的本地设置：token、上次未读数、新消息通知开关、轮询开关与间隔（分钟）。
 */
public final class ChatPrefs {

    static final String CHANNEL = "chat_watch";

    private ChatPrefs() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
    }

    /** 从不返回 null：没有时为空串。 */
    public static String msgToken(Context ctx) { return sp(ctx).getString("msg_token", ""); }

    public static void setMsgToken(Context ctx, String tok) {
        sp(ctx).edit().putString("msg_token", tok == null ? "" : tok).apply();
    }

    public static int lastSum(Context ctx) { return sp(ctx).getInt("last_sum", 0); }

    public static void setLastSum(Context ctx, int n) { sp(ctx).edit().putInt("last_sum", n).apply(); }

    /** 默认开，直到用户关掉。 */
    public static boolean isMsgNotifyOn(Context ctx) { return sp(ctx).getBoolean("msg_notify", true); }

    public static void setMsgNotifyOn(Context ctx, boolean on) { sp(ctx).edit().putBoolean("msg_notify", on).apply(); }

    public static boolean isOn(Context ctx) { return sp(ctx).getBoolean("watch_on", true); }

    public static int interval(Context ctx) { return sp(ctx).getInt("watch_min", 15); }

    /** 间隔至少 1 分钟。 */
    public static void save(Context ctx, boolean on, int minutes) {
        sp(ctx).edit().putBoolean("watch_on", on).putInt("watch_min", Math.max(1, minutes)).apply();
    }

    public static void ensureChannel(Context ctx) {
        channel(ctx, CHANNEL, "小家通讯新消息");
    }

    /** 建通知渠道（Android 8+，已有则不变）。 */
    static void channel(Context ctx, String id, String name) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
    }
}
