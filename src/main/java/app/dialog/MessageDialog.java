package app.dialog;

import android.content.Context;

/**
 * The alert / action-sheet dialog under the name most screens keep it in their fields.
 */
public class MessageDialog extends Dialog2 {

    public MessageDialog(String title, String msg, String cancel, String[] destructive, String[] others,
                         Context context, DialogStyle style, DialogClickListener listener) {
        super(title, msg, cancel, destructive, others, context, style, listener);
    }

    @Override
    public MessageDialog setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }
}
