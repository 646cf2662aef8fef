package app.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.voip.VoipManager;

import org.xutils.HttpManager;

/**
 * BaseFragment for the pages that bind views in steps and call out: {@link #bindViews()} then
 * {@link #initView(View)} run from initViews, {@link #loadData(HttpManager)} runs from load when
 * {@link #autoLoad()} allows, handler messages reach {@link #onMessage(Message)}, and the page can
 * place calls and show confirm / message dialogs.
 */
public abstract class BaseBindActivity extends BaseFragment {
    public static final String CALL_ACTIVITY = "com.elmevik.ws.activitys.AudioConverseActivity";

    /**
     * The page's arguments, set before bindViews.
     */
    public Bundle extras;
    public MessageDialog confirmDialog;
    public MessageDialog messageDialog;
    /**
     * The root view kept for {@link #isCacheable()} pages.
     */
    public View cachedView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isCacheable() && cachedView != null) {
            if (cachedView.getParent() instanceof ViewGroup) {
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
            }
            return cachedView;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (isCacheable()) {
            cachedView = view;
        }
        return view;
    }

    @Override
    public void initViews(View root) {
        extras = arguments != null ? arguments : getArguments();
        bindViews();
        initView(root);
    }

    /**
     * Binds listeners and adapters to the injected views.
     */
    public void bindViews() {
    }

    /**
     * Sets the page up; the base part wires the retry view and starts the first load.
     */
    public void initView(View root) {
        super.initViews(root);
    }

    @Override
    public void load(HttpManager http) {
        if (autoLoad()) {
            loadData(http);
        }
    }

    /**
     * The page's data load; the base part shows the delayed loading indicator.
     */
    public void loadData(HttpManager http) {
        super.load(http);
    }

    /**
     * Whether the page loads its data when it opens and resumes.
     */
    public boolean autoLoad() {
        return true;
    }

    /**
     * Whether the page keeps its view when it is shown again.
     */
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        onMessage(msg);
    }

    public void onMessage(Message msg) {
    }

    /**
     * Places a call to the number through the call screen.
     */
    public void callNumber(String number) {
        if (TextUtils.isEmpty(number) || getContext() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(getContext(), CALL_ACTIVITY);
        intent.putExtra("en_number", number);
        startActivity(intent);
    }

    /**
     * Calls the number the user entered or picked.
     */
    public void dialNumber(String number) {
        callNumber(number);
    }

    /**
     * Asks the user to confirm: OK runs onConfirm, cancel runs onCancel.
     */
    public void showConfirm(String msg, final VoipManager.ConfirmCallback callback) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismissImmediately();
        }
        confirmDialog = new MessageDialog(null, msg, getString(R.string.cancel), null,
                new String[]{getString(R.string.ok)}, getContext(), Dialog2.DialogStyle.Alert,
                new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int position) {
                        if (callback == null) {
                            return;
                        }
                        if (position >= 0) {
                            callback.onConfirm();
                        } else {
                            callback.onCancel();
                        }
                    }
                });
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Shows a message with a single OK button.
     */
    public void showMessage(String msg) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismissImmediately();
        }
        messageDialog = new MessageDialog(null, msg, getString(R.string.ok), null, null, getContext(),
                Dialog2.DialogStyle.Alert, null);
        messageDialog.setCancelable(true);
        messageDialog.show();
    }
}
