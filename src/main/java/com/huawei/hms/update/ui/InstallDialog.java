/*
 * Builds the install-or-update prompt from an inflated layout and picks its wording from the
 * installed state of the HMS package; the positive button confirms and the negative button
 * cancels.
 */
package com.huawei.hms.update.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.huawei.hms.sdk.R;
import com.huawei.hms.update.UpdateConstants;
import com.huawei.hms.util.PackageManagerHelper;

public class InstallDialog extends BaseDialog {
  public InstallDialog(Context context) {
    super(context);
  }

  @Override
  public Dialog onCreateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    View view = View.inflate(context, R.layout.hms_update_dialog, null);
    TextView text = (TextView) view.findViewById(R.id.hms_update_message);

    // Also serves as the positive button label. It stays the update string unless the package is
    // reported NOT_INSTALLED, in which case both the message and this label switch to the install
    // strings.
    int titleId = R.string.hms_update;
    PackageManagerHelper packageManager = new PackageManagerHelper(context);

    if (packageManager.getPackageStates(UpdateConstants.HMS_PACKAGE_NAME) == PackageManagerHelper.PackageStates.NOT_INSTALLED) {
      text.setText(R.string.hms_install_message);
      titleId = R.string.hms_install;
    } else {
      text.setText(R.string.hms_update_message);
    }

    builder.setView(view);
    builder.setTitle(R.string.hms_update_title);
    builder.setPositiveButton(titleId, new InstallClickListener(this));
    builder.setNegativeButton(R.string.hms_cancel, new InstallCancelListener(this));

    return builder.create();
  }
}
