/*
 * Tells the user a number change succeeded, optionally adds an APN restart hint, and can mirror
 * the message as a system notification. newInstance sets the two flags. onCreateView builds the
 * view, makes the dialog non-cancelable and posts the notification when notifyOnShow is set.
 * onClick closes the dialog, withdraws the notification and forwards help clicks. The notification
 * is posted and cancelled under the same id, 15.
 */
package app.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

public class RestartTipDialog extends DialogFragment implements View.OnClickListener {
    public View.OnClickListener helpListener;
    // APN是否已经更改，显示重启指引.
    public boolean showApnTip;
    // 是否显示通知.
    public boolean notifyOnShow;

    public static RestartTipDialog newInstance(boolean isApnNeedRestart, boolean notifyOnShow) {
        RestartTipDialog fragment = new RestartTipDialog();
        fragment.showApnTip = isApnNeedRestart;
        fragment.notifyOnShow = notifyOnShow;

        return fragment;
    }

    /**
     * 取消通知显示.
     */
    public final void cancelNotification() {
        Object service = getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager manager = (NotificationManager) service;
        // Uses id 15, the id showRestartNotification posts under; clearing notifyOnShow stops
        // later clicks from cancelling again.
        manager.cancel(15);
        notifyOnShow = false;
    }

    public final void showRestartNotification() {
        String msg = getString(R.string.number_change_success);

        if (showApnTip) {
            // With the APN flag the hint goes on a second line, the same text onCreateView puts in
            // the dialog.
            msg += "\n" + getString(R.string.tip_apn_restart);
        }

        // Tapping the notification starts the app through its own launcher intent.
        Intent intent = getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        // Request code 2 with FLAG_UPDATE_CURRENT means a repeat post reuses the same pending
        // intent and refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(getContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is empty, the message serves as both ticker and body, and auto-cancel removes
        // the notification once it is tapped.
        Notification.Builder builder = new Notification.Builder(getContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(msg)
                .setContentTitle("")
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true);

        Object service = getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager manager = (NotificationManager) service;
        manager.notify(15, builder.build());
    }

    @Override
    public void onClick(View v) {
        // The close and help buttons both land here, so either one dismisses; the state-loss
        // variant avoids an exception when the host's state is already saved.
        dismissAllowingStateLoss();
        if (notifyOnShow) {
            cancelNotification();
        }

        // 根据ID来进行
        switch (v.getId()) {
            // Only the help button reaches helpListener; the close button does nothing beyond the
            // dismiss above.
            case R.id.btn_to_help:
                if (helpListener != null) {
                    helpListener.onClick(v);
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title bar is dropped before any content is created, which a window feature request
        // needs.
        getDialog().requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_tip_restart, null);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_to_help).setOnClickListener(this);

        // 显示重置APN的提示.
        TextView tv = (TextView) rootView.findViewById(R.id.tv_tip_msg);
        // Without the APN flag the text view keeps the text the layout gives it.
        if (showApnTip && tv != null) {
            String tip = getString(R.string.number_change_success)
                    + "\n" + getString(R.string.tip_apn_restart);
            tv.setText(tip);
        }

        // Back and outside taps cannot close the dialog; only its two buttons can.
        setCancelable(false);

        // The notification is posted each time the view is created while notifyOnShow is set.
        if (notifyOnShow) {
            showRestartNotification();
        }
        return rootView;
    }

    public void setCallback(View.OnClickListener listener) {
        helpListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
