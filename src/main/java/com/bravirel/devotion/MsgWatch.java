/*
 * Polls the message summary endpoint with the stored token, and posts a notification only when the
 * total unread count has gone up since the last stored value. The notification uses the thread
 * with the most unread messages for its title and body. Its tap intent carries open_view=msg,
 * which MainActivity's handleOpenView turns into a jump to the message page. runOnce stores the
 * new count after every successful fetch, so the next poll compares against it.
 */
package com.bravirel.devotion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 站内消息新消息监测。
 *
 * 流程：读 ChatPrefs(token) → 拉 /api/msg/summary → 未读数比上次记录多 → 发"新消息"通知
 *      （点通知拉起 MAIN open_view=msg 落到消息页）→ 写回本次未读数。
 */
public final class MsgWatch {

    private MsgWatch() {}

    /**
     * Used both as the notification id and as the PendingIntent request code, so each new
     * notification replaces the one before it.
     */
    private static final int NOTIF_ID = 3011;
    public static final String BASE = Config.API;

    /** 拉 /api/msg/summary。成功返回响应 JSON，失败返回 null（非 200 / 网络 / token 短）。 */
    static JSONObject fetchSummary(String token) {
        // A token shorter than 8 characters returns null without any network access.
        if (token == null || token.length() < 8) return null;
        java.net.HttpURLConnection con = null;
        try {
            con = (java.net.HttpURLConnection)
                new java.net.URL(BASE + "/api/msg/summary?token="
                    + java.net.URLEncoder.encode(token, "UTF-8")).openConnection();
            con.setConnectTimeout(12000);
            con.setReadTimeout(15000);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "SelahApp");
            // Any status other than 200, redirects included, gives null.
            if (con.getResponseCode() != 200) return null;
            java.io.InputStream in = con.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int k;
            while ((k = in.read(buf)) > 0) bos.write(buf, 0, k);
            in.close();
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (con != null) con.disconnect(); } catch (Throwable t) {}
        }
    }

    /** 从 threads 里挑未读数最高的一条做通知标题；全无未读返 null。 */
    private static JSONObject hottest(JSONArray threads) {
        // A tie keeps the earlier thread because the comparison is strict. For unread counts 2, 5,
        // 5 the first 5 is chosen.
        JSONObject best = null;
        for (int i = 0; threads != null && i < threads.length(); i++) {
            JSONObject t = threads.optJSONObject(i);
            if (t == null) continue;
            int unread = t.optInt("unread", 0);
            if (unread > 0 && (best == null || unread > best.optInt("unread", 0))) best = t;
        }
        return best;
    }

    /** 拉 summary → 未读数比上次多 → 发通知 → 写回未读数。返回当前未读数；失败返 0。 */
    public static int runOnce(Context ctx) {
        if (!ChatPrefs.isMsgNotifyOn(ctx)) return 0;
        String token = ChatPrefs.msgToken(ctx);
        if (token.length() < 8) return 0;
        JSONObject resp = fetchSummary(token);
        if (resp == null || !resp.optBoolean("ok", false)) return 0;
        int unread = resp.optInt("unread", 0);
        int lastSum = ChatPrefs.lastSum(ctx);
        // Example: stored 3 and now 5, so a notification is posted. If the count later drops to 2,
        // nothing is posted but 2 is stored, so a rise to 4 notifies again.
        if (unread > 0 && unread > lastSum) {
            // 取未读数最高的线程做通知展示
            JSONArray threads = resp.optJSONArray("threads");
            JSONObject hot = hottest(threads);
            String title = "💬 小家通讯有新消息";
            String body;
            if (hot != null) {
                String tt = hot.optString("title", "");
                int hu = hot.optInt("unread", 1);
                String sender = hot.optString("last_sender", "");
                String last = hot.optString("last", "");
                if (!tt.isEmpty()) title = "💬 " + tt;
                // Example: hu=3 with a sender and a last message, and unread=7, gives "3 条新消息 ·
                // sender：last（全部群共 7 条）".
                body = (hu > 1 ? hu + " 条新消息" : "1 条新消息")
                    + (sender.isEmpty() ? "" : " · " + sender)
                    + (last.isEmpty() ? "" : "：" + last);
                if (unread > hu) body += "（全部群共 " + unread + " 条）";
            } else {
                body = unread + " 条新消息";
            }
            notifyNew(ctx, title, body);
        }
        // This is reached only after a successful fetch; the early returns leave the stored count
        // unchanged.
        ChatPrefs.setLastSum(ctx, unread);
        return unread;
    }

    private static void notifyNew(Context ctx, String title, String body) {
        ChatPrefs.ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("open_view", "msg");  // 点通知落到站内消息页
        // The open_view extra reaches MainActivity through onCreate or onNewIntent, and
        // handleOpenView then removes it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is available from API 23. FLAG_UPDATE_CURRENT swaps in the latest extras
        // for the same request code.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
            (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n;
        // API 26+ requires a channel, which ensureChannel creates first.
        if (Build.VERSION.SDK_INT >= 26) {
            n = new Notification.Builder(ctx, ChatPrefs.CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setContentIntent(pi).build();
        } else {
            n = new Notification.Builder(ctx)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setContentIntent(pi).build();
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, n);
    }
}
