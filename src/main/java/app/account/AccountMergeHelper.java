/*
 * Runs the account-merge dialog flow after a server reply. handleResponse records the source,
 * fills a MergeInfo from the reply's status, message and first item, and then either shows a
 * message, rechecks the merge account over HTTP, or asks the user to confirm. Confirm handlers
 * chain into later steps: a wallet validation check, the phone validation screen, the wallet
 * password screen, or a merge confirmation request. Each screen opens through DetailActivity by
 * fragment class name. The sourceType field that handleResponse sets is read by later steps, so
 * handleResponse must run first. Every UI step returns silently once the weakly held activity is
 * gone.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import app.ui.AccountSettingFragment;
import app.ui.ValidatePhoneFragment;
import app.ui.WalletPasswordFragment2;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.AddAccountActivity;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.myapp.R;

import app.model.ApiResult;
import app.model.Order;
import app.model.UserAccount;

import app.util.PayRequests;

import app.base.JsonCallback;

import app.dialog.ConfirmDialog;

import app.common.PasswordHasher;

import org.xutils.http.RequestParams;
import org.xutils.x;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

/**
 * 账户合并辅助工具类。
 * 封装了账户合并的流程交互，包括：
 * - 检查合并账户 (checkMergeAccount)
 * - 确认合并逻辑 (confirmMerge)
 * - 多套 UI 交互弹窗处理，以及跳转到验证页面
 */
public class AccountMergeHelper {

  public static final String[] OPERATION_TYPES = {
      "changePhone", "bindPhone", "addCard", "changeCard"
  };

  /**
   * Held weakly so this helper does not keep the activity alive; each UI method returns without
   * acting once it is cleared.
   */
  public WeakReference<FragmentActivity> activityRef;
  /**
   * Always the most recently built dialog; the listeners dismiss through this field, not through a
   * captured copy.
   */
  public ConfirmDialog dialog;
  /**
   * Null until handleResponse runs; the methods that switch on it or call equals on it would then
   * throw NullPointerException.
   */
  public String sourceType;
  /**
   * Set by confirmMerge and read by showChangeAccountDialog to decide whether closing that dialog
   * also finishes the activity.
   */
  public boolean passwordEntered = false;

  public AccountMergeHelper(FragmentActivity context) {
    activityRef = new WeakReference<>(context);
  }

  /**
   * Inner class that gathers the merge target for one flow; checkMergeAccount may later overwrite
   * status, message, userName and countryCode.
   */
  public class MergeInfo {
    public int status;
    public String message;
    public String mergeAccountId;
    public String countryCode;
    public String userName;
  }

  /**
   * 根据服务器返回的状态码分发账户合并流程。
   */
  public <T> void handleResponse(ApiResult<T> apiResult, String source) {
    if (apiResult == null) {
      return;
    }
    sourceType = source;
    MergeInfo mergeInfo = new MergeInfo();
    mergeInfo.message = apiResult.getMsg();
    mergeInfo.status = apiResult.status;

    // Maps the source to an index that only picks how the first item is read, for example
    // "addCard" maps to 4 and is read as an Order; an unknown source stays at -1, leaving only
    // status and message filled.
    int dstOperationTypeIndex = -1;
    switch (sourceType) {
      case "changeCard":
        dstOperationTypeIndex = 5;
        break;
      case "changePhone":
        dstOperationTypeIndex = 1;
        break;
      case "addAccountByCard":
        dstOperationTypeIndex = 2;
        break;
      case "addCard":
        dstOperationTypeIndex = 4;
        break;
      case "bindPhone":
        dstOperationTypeIndex = 0;
        break;
      case "addAccountByPhone":
        dstOperationTypeIndex = 3;
        break;
      default:
        break;
    }

    // Phone and account sources return a UserAccount as the first item; card sources return an
    // Order, and both supply the same three merge fields.
    if (dstOperationTypeIndex == 0
        || dstOperationTypeIndex == 1
        || dstOperationTypeIndex == 2
        || dstOperationTypeIndex == 3) {
      if (apiResult != null && apiResult.getFirstItem() != null) {
        UserAccount account = (UserAccount) apiResult.getFirstItem();
        mergeInfo.mergeAccountId = account.getMergeAccountId();
        mergeInfo.countryCode = account.getCountryCode();
        mergeInfo.userName = account.getUserName();
      }
    } else if (dstOperationTypeIndex == 4
        || dstOperationTypeIndex == 5) { // 卡绑定操作
      // 卡绑定返回类型为 Order
      if (apiResult != null && apiResult.getFirstItem() != null) {
        Order order = (Order) apiResult.getFirstItem();
        mergeInfo.mergeAccountId = order.getMergeAccountId();
        mergeInfo.countryCode = order.getCountryCode();
        mergeInfo.userName = order.getUserName();
      }
    }

    // 1001 直接提示消息，1005 需再次检查合并账户，1002-1004 弹出确认框
    switch (apiResult.status) {
      case 1001:
        showMessageDialog(apiResult.getMsg());
        break;
      case 1005:
        checkMergeAccount(mergeInfo);
        break;
      case 1002:
      case 1003:
      case 1004:
        showActionDialog(mergeInfo, mergeInfo.message);
        break;
      default:
        break;
    }
  }

  public final void checkMergeAccount(MergeInfo mergeInfo) {
    // The original message is kept because the recheck overwrites mergeInfo.message, yet the
    // confirm dialog should still show the first reply's text.
    String responseMsg = mergeInfo.message;
    // Only the three phone-style sources send "phone"; every other source, card sources included,
    // sends the default "sim".
    String operationType = "sim";
    int stIndex = -1;
    switch (sourceType) {
      case "changePhone":
        stIndex = 1;
        break;
      case "bindPhone":
        stIndex = 0;
        break;
      case "addAccountByPhone":
        stIndex = 2;
        break;
    }
    if (stIndex == 0 || stIndex == 1 || stIndex == 2) {
      operationType = "phone";
    }

    String url =
        String.format(
            "https://api.backend.example/account/merge/check?mergeAccountId=%s&operationType=%s",
            mergeInfo.mergeAccountId, operationType);

    x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
      @Override public void onSuccess(String result) {
        super.onSuccess(result);
        Type type = new TypeToken<ApiResult<UserAccount>>() {
        }.getType();
        ApiResult<UserAccount> apiResult =
            App.requireInstance().getGson().fromJson(result, type);
        if (apiResult == null) {
          return;
        }
        UserAccount account = apiResult.getFirstItem();
        // The refreshed status decides what the confirm button in showActionDialog does next; a
        // reply that parses to null ends the flow with no dialog.
        mergeInfo.status = apiResult.status;
        mergeInfo.message = apiResult.getMsg();
        if (account != null) {
          mergeInfo.userName = account.getUserName();
          mergeInfo.countryCode = account.getCountryCode();
        }
        showActionDialog(mergeInfo, responseMsg);
      }
    });
  }

  /**
   * 检查合并账户的钱包验证状态。
   */
  public void checkWalletValidation(String mergeAccountId) {
    String url =
        "https://api.backend.example/account/merge/wallet/validate/check?"
            + "mergeAccountId="
            + mergeAccountId;

    x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
      @Override public void onSuccess(String result) {
        super.onSuccess(result);
        Type type = new TypeToken<ApiResult>() {
        }.getType();
        ApiResult apiResult = App.requireInstance().getGson().fromJson(result, type);
        if (apiResult != null) {
          // A non-zero status shows an alert that leads to the wallet password screen; status 0 is
          // handed to onSuccessFail.
          if (apiResult.status != 0) {
            showAlertDialog(apiResult.getMsg(), mergeAccountId,
                sourceType);
          } else {
            onSuccessFail(apiResult);
          }
        }
      }
    });
  }

  /**
   * 进入合并账户的手机号验证页面。
   */
  public final <T> void openMergeFragment(MergeInfo mergeInfo) {
    // The extras carry the merge account id, source, a "merge" value type, country code and user
    // name alongside the fragment class name.
    Bundle bundle = new Bundle();
    bundle.putString("en_id", mergeInfo.mergeAccountId);
    bundle.putString("source_type", sourceType);
    bundle.putString("value_type", "merge");
    bundle.putString("en_country_id", mergeInfo.countryCode);
    bundle.putString("en_number", mergeInfo.userName);
    startDetailActivity(ValidatePhoneFragment.class, bundle);
  }

  /**
   * 进入合并账户的钱包密码页面。
   */
  public void openBindFragment(String mergeAccountId, String sourceType) {
    Bundle bundle = new Bundle();
    bundle.putString("en_id", mergeAccountId);
    bundle.putString("source_type", sourceType);
    startDetailActivity(WalletPasswordFragment2.class, bundle);
  }

  /**
   * 提交账户合并确认请求。
   */
  public void confirmMerge(String mergeAccountId, String contrastPasswordStr, String type) {
    // An empty password is sent as is and clears passwordEntered; a non-empty one is hashed and
    // sets it, for example the 1004 path passes "" and so leaves passwordEntered false.
    String pwd = contrastPasswordStr;
    if (!TextUtils.isEmpty(contrastPasswordStr)) {
      pwd = PasswordHasher.hash(contrastPasswordStr);
      passwordEntered = true;
    } else {
      passwordEntered = false;
    }
    // Copies the argument into a final local that shadows the field, so the callback uses the type
    // given to this call.
    final String sourceType = type;
    String url =
        String.format(
            "https://api.backend.example/account/merge/confirm?mergeAccountId=%s", mergeAccountId);
    // The password hash goes in the form body, out of the URL that logs and caches keep.
    RequestParams params = PayRequests.buildPayParams(url);
    params.addBodyParameter("pwd", pwd);

    x.http().post(params, new JsonCallback(null, url) {
      @Override public void onSuccess(String result) {
        super.onSuccess(result);
        Type type = new TypeToken<ApiResult>() {
        }.getType();
        ApiResult apiResult = App.requireInstance().getGson().fromJson(result, type);
        // A failed or unparseable reply only shows a toast, and the toast is skipped when the
        // message is empty or the reply is null.
        if (apiResult == null || !apiResult.isSuccess()) {
          showResponseToast(apiResult);
          return;
        }

        // The four bind and change sources lead to the change-account dialog; any other source,
        // such as "addAccountByCard", takes the else branch, which finishes the add-account screen
        // and this activity and shows a success toast.
        int operationTypeIndex = -1;
        switch (sourceType) {
          case "bindPhone":
            operationTypeIndex = 2;
            break;
          case "changePhone":
            operationTypeIndex = 3;
            break;
          case "changeCard":
            operationTypeIndex = 1;
            break;
          case "addCard":
            operationTypeIndex = 0;
            break;
        }

        if (operationTypeIndex == 0
            || operationTypeIndex == 1
            || operationTypeIndex == 2
            || operationTypeIndex == 3) {
          showChangeAccountDialog(apiResult.getMsg(), sourceType);
        } else {
          WeakReference<FragmentActivity> activityRef = AccountMergeHelper.this.activityRef;
          if (activityRef == null) {
            return;
          }
          FragmentActivity activity = activityRef.get();
          // Called before the activity null check, so the add-account screen is finished even when
          // this activity is already gone.
          AddAccountActivity.finishCurrentActivity();
          if (activity != null) {
            activity.finish();
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.merge_success),
                Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
  }

  public final void showResponseToast(ApiResult apiResult) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    if (apiResult != null && !TextUtils.isEmpty(apiResult.getMsg())) {
      Toast.makeText(activity.getApplicationContext(), apiResult.getMsg(), Toast.LENGTH_SHORT)
          .show();
    }
  }

  public final void showMessageDialog(final String msg) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    // Built not cancelable with a single button, so it can be closed only through a listener, and
    // both listeners just dismiss it.
    dialog = new ConfirmDialog();
    dialog.setDialogCancelable(false);
    dialog.setConfirmText(activity.getString(R.string.ok));
    dialog.setMessage(msg);
    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
      @Override public void onConfirm() {
        dialog.dismiss();
      }
    });
    dialog.setCancelListener(new ConfirmDialog.CancelListener() {
      @Override public void onCancel() {
        dialog.dismiss();
      }
    });
    dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
  }

  public void showChangeAccountDialog(final String msg, final String sourceType) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    // Its message comes from a string resource, not from the msg argument.
    dialog = new ConfirmDialog();
    dialog.setDialogCancelable(false);
    dialog.setCancelText(activity.getString(R.string.cancel));
    dialog.setConfirmText(activity.getString(R.string.ok));
    dialog.setMessage(activity.getString(R.string.merge_change_account));
    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
      @Override public void onConfirm() {
        dialog.dismiss();
        // The activity is finished only when a password was sent; confirm then opens the account
        // settings screen either way.
        if (passwordEntered && activity != null) {
          activity.finish();
        }
        startDetailActivity(AccountSettingFragment.class, null);
      }
    });

    dialog.setCancelListener(new ConfirmDialog.CancelListener() {
      @Override public void onCancel() {
        dialog.dismiss();
        if (passwordEntered && activity != null) {
          activity.finish();
        }
      }
    });
    dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
  }

  public void showAlertDialog(final String msg, final String mergeAccountId,
      final String type) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    dialog = new ConfirmDialog();
    dialog.setDialogCancelable(false);
    dialog.setCancelText(activity.getString(R.string.cancel));
    dialog.setConfirmText(activity.getString(R.string.ok));
    dialog.setMessage(msg);
    // Confirm opens the wallet password screen and also finishes the activity for the three card
    // sources; cancel always finishes the activity.
    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
      @Override public void onConfirm() {
        dialog.dismiss();
        openBindFragment(mergeAccountId, type);
        if (type.equals("addAccountByCard") || type.equals("addCard") || type.equals("changeCard")) {
          if (activity != null) {
            activity.finish();
          }
        }
      }
    });
    dialog.setCancelListener(new ConfirmDialog.CancelListener() {
      @Override public void onCancel() {
        dialog.dismiss();
        if (activity != null) {
          activity.finish();
        }
      }
    });
    dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
  }

  public final <T> void showActionDialog(final MergeInfo mergeInfo, String msg) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    dialog = new ConfirmDialog();
    dialog.setDialogCancelable(false);
    dialog.setCancelText(activity.getString(R.string.cancel));
    dialog.setConfirmText(activity.getString(R.string.ok));
    dialog.setMessage(msg);
    // dismiss runs first because the later steps may build a new dialog into the same field, and a
    // dismiss after that would close the new one.
    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
      @Override public void onConfirm() {
        dialog.dismiss();

        // The status may come from the checkMergeAccount recheck, not the first reply: 1002 runs
        // the wallet check for add-account sources and the alert for the rest, 1003 opens phone
        // validation, and 1004 confirms with no password.
        switch (mergeInfo.status) {
          case 1002:
            if (sourceType.equals("addAccountByCard") || sourceType.equals("addAccountByPhone")) {
              checkWalletValidation(mergeInfo.mergeAccountId);
            } else {
              showAlertDialog(mergeInfo.message, mergeInfo.mergeAccountId, sourceType);
            }
            break;
          case 1003:
            openMergeFragment(mergeInfo);
            break;
          case 1004:
            confirmMerge(mergeInfo.mergeAccountId, "", sourceType);
            break;
          case 1001:
            showMessageDialog(mergeInfo.message);
            break;
        }
      }
    });
    dialog.setCancelListener(new ConfirmDialog.CancelListener() {
      @Override public void onCancel() {
        dialog.dismiss();
      }
    });
    dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
  }

  public void startDetailActivity(Class<?> fragmentClass, Bundle bundle) {
    WeakReference<FragmentActivity> activityRef = this.activityRef;
    if (activityRef == null) {
      return;
    }
    FragmentActivity activity = activityRef.get();
    if (activity == null) {
      return;
    }
    if (fragmentClass == null) {
      return;
    }
    // The target fragment is named by its class name under "fragment_dst", and the bundle extras
    // are added beside it; a null fragment class opens nothing.
    Intent intent = new Intent(activity, DetailActivity.class);
    intent.putExtra("fragment_dst", fragmentClass.getName());
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    activity.startActivity(intent);
  }
}
