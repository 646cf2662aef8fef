package app.dialog;

/**
 * Called once a {@link Dialog2} has closed, with the dialog that closed.
 */
public interface DismissListener {
    void onDismiss(Object data);
}
