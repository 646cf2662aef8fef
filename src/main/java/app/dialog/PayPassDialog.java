/*
 * Builds and shows a full-width payment password sheet anchored to the bottom of the screen, all
 * inside the constructor. getPayView hands out the password view, and dismiss closes the sheet
 * once and drops the dialog and window references.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.base.widget.PayPassView;
import com.elmevik.ws.myapp.R;

public class PayPassDialog{
	public Context context;
	public AlertDialog dialog;
	public Window window;
	public View contentView;
	public int themeRes;

	public PayPassDialog(Context context) {
		this.context = context;
		themeRes=R.style.dialog_pay_theme;
		LayoutInflater inflater = LayoutInflater.from(this.context);
		contentView = inflater.inflate(R.layout.view_paypass_dialog, null);
		this.dialog = new AlertDialog.Builder(this.context,themeRes).create();
		this.dialog.setCancelable(true);
		// The content is set on the window after show(), because AlertDialog installs its own
		// layout when first shown and would otherwise replace it.
		this.dialog.show();
		dialog.getWindow().setDimAmount(0.4f);  //背景透明度
		this.window = this.dialog.getWindow();
		this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setContentView(contentView);
		// Back still cancels the sheet, but a tap outside does not.
		dialog.setCanceledOnTouchOutside(false);
		this.window.setWindowAnimations(R.style.dialogOpenAnimation);
		this.window.setGravity(Gravity.BOTTOM);
	}

	public PayPassView getPayView(){
		return (PayPassView) contentView.findViewById(R.id.pay_View);
	}


	/**
	 * A second call does nothing, since the dialog reference is null after the first dismiss.
	 */
	public void dismiss(){
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
			this.dialog = null;
			this.window = null;
		}
	}
}
