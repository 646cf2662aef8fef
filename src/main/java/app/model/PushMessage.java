/*
 * Turns a received push into a system notification whose tap target depends on type. work()
 * matches the upper-cased type against the TYPE constants, then builds either a DetailActivity
 * intent naming a fragment class with its extras, a MainActivity intent carrying a tab index, or
 * no tap action at all. A null type shows nothing.
 */
package app.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ui.CouponListFragment;
import app.ui.WebFragment;
import app.ui.MessageDetailFragment;
import app.ui.OrderDetailFragment;
import app.ui.OrderListFragment2;

import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import app.common.Logger;

import com.google.gson.JsonPrimitive;

public class PushMessage {
    public static final String TYPE_ORDER_DETAIL = "ORDERDETAIL";
    public static final String TYPE_MSG_DETAIL = "MESSAGEDETAIL";
    public static final String TYPE_ORDER_LIST = "ORDERLIST";
    public static final String TYPE_COUPON_LIST = "COUPONLIST";
    public static final String TYPE_PHONE_LIST = "PHONELIST";
    public static final String TYPE_HTML = "HTML";
    public static final String TYPE_LEASE = "LEASE";
    public long id;
    public String title;
    public String img;
    public String url;
    public String type;
    public String relationId;
    public int reflag;

    /**
     * True only when reflag is exactly 1.
     */
    public boolean isNeedFeedBack () {
        return reflag == 1;
    }

    @Override
    public String toString() {
        // Prints only the id, for example "{id=42}".
        return "{" + "id=" + id + "}";
    }

    public void work (final Context ctx) {
        if (type == null) return;
        Notification.Builder builder = new Notification.Builder(ctx);
        // From Android O a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("push", ctx.getString(R.string.setting_btn_msg_center), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("push");
        }
        // A title longer than four characters becomes its first four plus "...", so "Welcome"
        // gives "Welc..."; the full title goes in the content text.
        builder.setContentTitle(title == null ? ""
                : title.length() > 4 ? title.substring(0, 4) + "..."
                : "").setContentText(title == null ? "" : title
        ).setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // tab index passed to MainActivity; negative means no main-screen intent
        int tab = 1;
        Class frag = null;
        Bundle extra = new Bundle();
        // The boolean en_jump travels in the extras bundle, which only the fragment branch
        // attaches; MainActivity instead gets en_jump as an int tab.
        extra.putBoolean("en_jump", true);
        // Upper-casing makes the match case-insensitive, so "html" selects TYPE_HTML.
        switch (type.toUpperCase()) {
            // LEASE leaves frag null and tab -1, so the notification is shown with no tap action.
            case TYPE_LEASE:
                tab = -1;
                break;
            case TYPE_PHONE_LIST:
                // PHONE_LIST opens the number tab. Unknown types fall to tab 0.
                tab = 2;
                break;
            case TYPE_COUPON_LIST:
                tab = -1;
                frag = CouponListFragment.class;
                break;
            case TYPE_ORDER_DETAIL:
                tab = -1;
                frag = OrderDetailFragment.class;
                extra.putString("orderCode", relationId);
                break;
            case TYPE_MSG_DETAIL:
                tab = -1;
                frag = MessageDetailFragment.class;
                // JsonPrimitive quotes and escapes relationId, so "42" yields {"id":"42"}.
                extra.putString("en_json", "{\"id\":" + new JsonPrimitive(relationId) + "}");
                break;
            case TYPE_ORDER_LIST:
                tab = -1;
                frag = OrderListFragment2.class;
                break;
            case TYPE_HTML:
                tab = -1;
                frag = WebFragment.class;
                extra.putString("en_title", title);
                extra.putString("en_url", url);
                break;
            default:
                tab = 0;
                break;
        }
        if (null != frag) {
            Intent intent = new Intent(ctx, DetailActivity.class);
            intent.putExtra("fragment_dst", frag.getName());
            intent.putExtras(extra);
            // Request code 0 with FLAG_UPDATE_CURRENT means an earlier DetailActivity pending
            // intent with the same request code gets its extras replaced by this push's.
            builder.setContentIntent(PendingIntent.getActivity(ctx, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (tab >= 0) {
            Intent intent = new Intent(ctx, MainActivity.class);
            // CLEAR_TOP finishes activities above an existing MainActivity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("en_jump", tab);
            builder.setContentIntent(PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Logger.e("showNotity:msgId=" + id);
        ((NotificationManager) ctx.getSystemService(Context
                .NOTIFICATION_SERVICE)).notify(0, builder.build());
    }
}
