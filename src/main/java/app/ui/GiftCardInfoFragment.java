/*
 * Shows the gift cards of one order and lets the user bind a card to the account, copy its
 * password, or save the password as a QR image. initViews reads the order code from the "en_id"
 * argument, and load posts it to the gift card details endpoint; the first result's cards and
 * guide link are stored and pushed to the adapter. Tapping a row's use button opens an action
 * sheet whose three choices act on giftCards at the row's tag position. Saving the QR image first
 * checks the storage permission, then writes on a background thread, and handleLoadingMessage
 * shows the outcome and closes the save dialog.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.adapter.GiftCardAdapter;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.NetworkUtils;
import app.dialog.ConfirmDialog;
import app.model.ApiResult;
import app.model.GiftCardList2;
import app.util.FileUtils;
import app.util.PayRequests;
import app.util.QrCodeUtils;
import app.dialog.MessageDialog;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 礼品卡详情
 */
@ContentView(R.layout.fragment_giftcard_info)
public class GiftCardInfoFragment extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.lv_giftcard_list)
    public ListView giftCardList;
    @ViewInject(R.id.rl_use_tip)
    public View useTipView;

    public GiftCardAdapter giftCardAdapter;
    /**
     * At most one action sheet is kept, because showCardActions dismisses the previous one before
     * building a new sheet.
     */
    public MessageDialog actionSheet;
    /**
     * Stays null until a details response with a non-empty result arrives; action sheet choices
     * index into it by row position.
     */
    public List<GiftCardList2.GiftCard> giftCards;

    /**
     * orderCode comes from the fragment arguments; guideLink is filled by load and opened in
     * WebFragment when the use tip row is tapped.
     */
    public String orderCode, guideLink;

    @Override
    public int getStatsIdRes() {
        return 166;
    }

    @Override
    public int getTitleRes() {
        return R.string.giftcard_info_title;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.appservice.example/giftCard/orders/giftCardDetails?orderCode=" + orderCode;
        // The reply is parsed as ApiResult<GiftCardList2>; the TypeToken keeps the generic type so
        // Gson can build the nested list.
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<GiftCardList2> info = gson.fromJson(result, new TypeToken<ApiResult<GiftCardList2>>() {
                }.getType());
                if (info != null && info.isSuccess()) {
                    // Only the first result is read, so with an empty result list giftCards and
                    // guideLink keep whatever the previous load left.
                    if (info.getResults() != null && !info.getResults().isEmpty()) {
                        giftCards = info.getResults().get(0).getGiftCards();
                        guideLink = info.getResults().get(0).getGuideLink();
                    }
                    // setData runs even when the results were empty, passing the old list, which
                    // is null on the first load.
                    giftCardAdapter.setData(giftCards);
                } else {
                    // A reply that is null or not successful goes to the base callback's failure
                    // handling.
                    super.onSuccessFail(info);
                }
            }
        });
    }

    public final void bindGiftCard(GiftCardList2.GiftCard giftCard) {
        // The card's password is sent as the query parameter that identifies the card to bind.
        String url = "https://api.appservice.example/giftCard/bindingGiftCard?giftCardPassword=" + giftCard.getGiftPassWord();
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Object> info = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                }.getType());
                // Any parsed reply, whether successful or not, reloads the list and shows the
                // server's message as a toast.
                if (info != null) {
                    load(x.http());
                    // The reply can arrive after the fragment has lost its context, so the toast
                    // is skipped then.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), info.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void initViews(View view) {
        Bundle args = this.arguments;
        if (args != null) {
            // orderCode becomes an empty string when the key is missing and stays null when there
            // are no arguments at all.
            orderCode = args.getString("en_id", "");
        }
        super.initViews(view);
        giftCardAdapter = new GiftCardAdapter();
        giftCardList.setAdapter(giftCardAdapter);
        // The adapter's row buttons report to this fragment's onClick, which reads the row
        // position from the clicked view's tag.
        giftCardAdapter.setClickListener(this);
        useTipView.setOnClickListener(this);
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        // Message what 2 shows the save success toast and 3 the failure toast; any other value
        // shows nothing but still closes the dialog.
        switch (msg.what) {
            case 2:
                showToast(R.string.save_success);
                break;
            case 3:
                showToast(R.string.save_fail);
                break;
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    /**
     * Built by the QR choice of the action sheet and read later by saveQrCode on its own thread.
     */
    public Bitmap qrBitmap;
    /**
     * The QR preview dialog; its save button reaches onClick as tv_save.
     */
    public ConfirmDialog saveDialog;

    public final void checkStoragePermission() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult checks, so the save resumes
            // there once the user grants access.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            saveQrCode();
        }
    }

    public final void saveQrCode() {
        // The gallery write runs off the main thread; the handler is passed along so the result
        // can reach handleLoadingMessage, and the current time in milliseconds gives each file a
        // new name.
        new Thread() {
            @Override
            public void run() {
                super.run();
                FileUtils.saveBitmapToGallery(getContext(), qrBitmap,
                        System.currentTimeMillis() + ".jpg", handler);
            }
        }.start();
    }

    public final void showCardActions(final int position) {
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        // The order of the three labels fixes the which values handled below: 0 binds, 1 copies
        // the password, 2 shows the QR code.
        actionSheet = new MessageDialog(null, null,
                getString(R.string.cancel),
                null, new String[]{getString(R.string.btn_giftcard_add),
                getString(R.string.copyr_giftcard_psd),
                getString(R.string.product_qrcode)},
                getContext(),
                Dialog2.DialogStyle.ActionSheet,
                new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        switch (which) {
                            case 0:
                                final ConfirmDialog confirmDialog = new ConfirmDialog();
                                confirmDialog.setMessage(getString(R.string.add_giftcard_tips));
                                confirmDialog.setCancelText(getString(R.string.no));
                                confirmDialog.setConfirmText(getString(R.string.yes));
                                confirmDialog.setCanceledOnTouchOutside(true);
                                // The card is looked up only on confirm, so the bind uses the
                                // giftCards list as it is at that moment.
                                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        GiftCardList2.GiftCard giftCard = giftCards.get(position);
                                        bindGiftCard(giftCard);
                                    }
                                });
                                confirmDialog.show(getFragmentManager(), "giftadddialog");
                                break;
                            case 1:
                                GiftCardList2.GiftCard copyCard = giftCards.get(position);
                                String copyPassWord = copyCard.getGiftPassWord();
                                // A card without a password is skipped with no toast.
                                if (!TextUtils.isEmpty(copyPassWord)) {
                                    NetworkUtils.copyToClipboard(copyPassWord);
                                    Toast.makeText(getContext(), getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 2:
                                if (giftCards != null) {
                                    GiftCardList2.GiftCard giftCard = giftCards.get(position);
                                    String giftPassWord = giftCard.getGiftPassWord();
                                    if (!TextUtils.isEmpty(giftPassWord)) {
                                        // The launcher icon is passed with the password to
                                        // QrCodeUtils.createQrCode, and the resulting bitmap is
                                        // kept in qrBitmap for a later save.
                                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                                        qrBitmap = QrCodeUtils.createQrCode(giftPassWord, icon);
                                        // Any earlier preview dialog is closed first so only one
                                        // is open and saveDialog always points at the visible one.
                                        if (saveDialog != null) {
                                            saveDialog.dismiss();
                                            saveDialog = null;
                                        }
                                        saveDialog = new ConfirmDialog(R.layout.dialog_qrcode_save);
                                        saveDialog.setImage(qrBitmap);
                                        // With the fragment as listener, the dialog's save button
                                        // leads to checkStoragePermission.
                                        saveDialog.setClickListener(GiftCardInfoFragment.this);
                                        saveDialog.show(getFragmentManager(), "qrcode");
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        actionSheet.setCancelable(true);
        actionSheet.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_use_giftcard:
                // The adapter's button carries the row position as its tag; the cast expects an
                // Integer there.
                int position = (int) view.getTag();
                showCardActions(position);
                break;
            case R.id.tv_save:
                checkStoragePermission();
                break;
            case R.id.rl_use_tip:
                // With no guide link loaded yet, tapping the tip row does nothing.
                if (!TextUtils.isEmpty(guideLink)) {
                    Bundle args2 = new Bundle();
                    args2.putBoolean("en_select", false);
                    args2.putString("en_url", guideLink);
                    startDetail(WebFragment.class, args2);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // the arrays are empty when the request was cancelled
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    saveQrCode();
                }
                break;
        }
    }
}
