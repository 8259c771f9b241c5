package com.bravirel.devotion;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 新消息轮询的闹钟：scheduleNext 排到 ChatPrefs.interval() 分钟后，cancel 撤销。
 * 到点时本接收器在后台线程跑一次 MsgWatch.runOnce，通知仍开着就续排下一次。
 */
public class ChatWatchSetter extends BroadcastReceiver {

    public static void scheduleNext(Context ctx) {
        AlarmSetter.alarms(ctx).set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + ChatPrefs.interval(ctx) * 60000L, AlarmSetter.pending(ctx, ChatWatchSetter.class));
    }

    public static void cancel(Context ctx) {
        AlarmSetter.alarms(ctx).cancel(AlarmSetter.pending(ctx, ChatWatchSetter.class));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ChatPrefs.isMsgNotifyOn(ctx)) scheduleNext(ctx);
        new Thread(new PollTask(ctx.getApplicationContext(), goAsync())).start();
    }

    private static class PollTask implements Runnable {
        private final Context ctx;
        private final PendingResult res;
        PollTask(Context ctx, PendingResult res) { this.ctx = ctx; this.res = res; }
        @Override public void run() {
            try { MsgWatch.runOnce(ctx); } catch (Throwable ignored) {}
            res.finish();
        }
    }
}
