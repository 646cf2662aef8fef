package app.dialog;

/**
 * Button callback of {@link Dialog2}: the cancel button reports -1, the destructive buttons and then
 * the other buttons are numbered from 0.
 */
public interface DialogClickListener {
    void onClick(Dialog2 dialog, int position);
}
