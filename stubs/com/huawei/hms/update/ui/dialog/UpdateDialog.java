// Stand-in for the HMS SDK's update dialog interface (com.huawei.hms.update.ui.dialog).
package com.huawei.hms.update.ui.dialog;

public interface UpdateDialog {

    void setMessage(CharSequence message);

    UpdateDialog setCancelListener(CancelListener listener);

    UpdateDialog setConfirmListener(ConfirmListener listener);

    void show();

    void dismiss();

    interface CancelListener {
        void onCallback(UpdateDialog dialog);
    }

    interface ConfirmListener {
        void onCallback(UpdateDialog dialog);
    }
}
