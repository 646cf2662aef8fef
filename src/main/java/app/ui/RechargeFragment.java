/*
 * Runs a phone top-up screen: the user types or picks a number, the fragment fetches priced plans
 * for it, and tapping a valid plan confirms a recharge order and opens a payment page. The
 * TextWatcher formats input as three, four and four digits; at 13 characters resetViews calls load
 * to fetch plans, and any other length greys out the current plans. Contact picks return through
 * onActivityResult with request code 2, are read on a background thread and come back as a handler
 * message with what 2. selectedItem and submitting are shared between the grid click,
 * confirmRecharge and its callbacks.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.PlanSelection;
import app.model.SimRecord;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.PayRequests;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_charge)
public class RechargeFragment extends BaseFragment {
    @ViewInject(android.R.id.input)
    public EditText phoneInput;
    @ViewInject(android.R.id.closeButton)
    public View clearButton;
    @ViewInject(android.R.id.selectedIcon)
    public View contactButton;
    @ViewInject(R.id.view_group_layout)
    public GridView priceGrid;
    @ViewInject(R.id.lv_search)
    public ListView historyList;
    @ViewInject(R.id.view_mask)
    public View maskView;
    /**
     * Filled by the grid click with the tapped plan and the spaceless number, then read by
     * confirmRecharge to build the confirm request.
     */
    public PlanSelection selectedItem = new PlanSelection();

    /**
     * Length last handled by afterTextChanged, so a callback that leaves the length unchanged
     * (such as a nested setText) does no further work.
     */
    public int lastLength = 0;
    /**
     * Lists previously used numbers loaded from the local database in initViews; rows are recycled
     * through the ViewHolder tag.
     */
    public DataListAdapter<SimRecord> historyAdapter = new DataListAdapter<SimRecord>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_number_item, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tv_price_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SimRecord item = getItem(position);
            if (item != null) {
                holder.nameView.setText(item.getPhone());

            }
            return convertView;
        }
    };
    /**
     * Plan grid adapter; data comes from load and is marked invalid by invalidatePrices or by a
     * failed load.
     */
    public DataListAdapter<PlanSelection> priceAdapter = new DataListAdapter<PlanSelection>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.charge_grid_item, null);
                holder = new ViewHolder();
                holder.maskView = convertView.findViewById(R.id.view_mask);
                holder.nameView = convertView.findViewById(R.id.tv_price_name);
                holder.numberView = convertView.findViewById(R.id.tv_price_number);
                holder.priceView = convertView.findViewById(R.id.tv_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PlanSelection item = getItem(position);
            holder.nameView.setText(item.itemName);
            // A plan with no price shows a dash instead of an empty cell.
            if (TextUtils.isEmpty(item.price)) {
                holder.priceView.setText("——");
            } else {
                holder.priceView.setText(item.price);
            }
            // Enabling or disabling all four views together lets the item's state drawables show
            // whether the plan can be tapped; priceClickListener ignores the same invalid plans.
            boolean valid = item.isValid();
            holder.maskView.setEnabled(valid);
            holder.nameView.setEnabled(valid);
            holder.numberView.setEnabled(valid);
            holder.priceView.setEnabled(valid);
            return convertView;
        }
    };
    public AdapterView.OnItemClickListener priceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlanSelection item = priceAdapter.getItem(position);
            // Null or invalid plans, such as those greyed out after the number changed, are not
            // selectable.
            if (item == null || !item.isValid()) return;
            selectedItem.select(item, phoneInput.getText().toString().replaceAll(" ", ""));
            // confirmRecharge returns at once if requireLogin yields null; onActivityResult later
            // retries with the stored account when another activity returns OK.
            confirmRecharge(App.requireInstance().requireLogin(RechargeFragment.this, RechargeFragment.this.hashCode()));
        }
    };
    /**
     * Created lazily on the first confirm and reused for later ones.
     */
    public ProgressDialog progressDialog2;
    /**
     * True while a confirm request is in flight; blocks duplicate posts from repeated taps and is
     * cleared in every callback.
     */
    public boolean submitting = false;

    /**
     * Posts the selected phone, item and operator to the confirm endpoint and, on success, opens
     * the payment page for the returned order code; a null account or a request already in flight
     * makes it a no-op.
     */
    public final void confirmRecharge(UserAccount account) {
        if (account == null) {
            return;
        }
        if (submitting) return;
        if (progressDialog2 == null) {
            progressDialog2 = new ProgressDialog(getContext());
            progressDialog2.setMessage(getString(R.string.tip_loading));
        }
        progressDialog2.show();
        submitting = true;
        String finalUrl = String.format("https://api.shop-backend.example/trade/recharge/confirm?phone=%s&item=%s&operator=%s",
                selectedItem.phoneNumber, selectedItem.item, selectedItem.operator);
        RequestParams params = PayRequests.buildPayParams(finalUrl);
        org.xutils.x.http().post(params, new JsonCallback(this, finalUrl) {
            @Override
            public void onSuccess(String result) {
                // Flag and dialog are cleared before parsing, so a parse or display step that
                // follows cannot leave the screen locked.
                submitting = false;
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                super.onSuccess(result);
                ApiResult<PlanSelection> apiResult = gson.fromJson(result, new TypeToken<ApiResult<PlanSelection>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    // Only the first result is used; its orderCode names the order to pay.
                    PlanSelection orderSelect = apiResult.getFirstItem();
                    if (orderSelect != null) {
                        openPayPage(orderSelect.orderCode);
                    }
                } else {
                    // Success here means isSuccess on the parsed result; a null or failed result
                    // goes to the shared failure handling.
                    super.onSuccessFail(apiResult);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                submitting = false;
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                super.onCancelled(cex);
                submitting = false;
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
            }

            // onFinished repeats the reset so the flag and dialog are cleared whichever path ended
            // the request.
            @Override
            public void onFinished() {
                super.onFinished();
                submitting = false;
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
            }
        });
    }

    /**
     * Marks every loaded plan invalid and redraws, so the grid greys out until load replaces the
     * data for a complete number; an adapter with no data only redraws.
     */
    public final void invalidatePrices() {
        List<PlanSelection> data = priceAdapter.getData();
        if (data != null) {
            for (PlanSelection ps : data) {
                ps.setValid(false);
            }
        }
        priceAdapter.notifyDataSetChanged();
    }

    public final void openPayPage(String id) {
        // An empty order code opens nothing.
        if (!TextUtils.isEmpty(id)) {
            Bundle params = new Bundle();
            //传递标题
            params.putString("en_title", getString(R.string.title_pay));
            //传递ID
            params.putString("en_id", id);
            // The same en_jump key is removed from returning intents in onActivityResult.
            params.putBoolean("en_jump", false);
            //传递URL
            String orderUrl = String.format(PayRequests.PAY_URL_FORMAT, id, "order", App.language);
            params.putString("en_url", orderUrl);
            startDetail(PayFragment.class, params);
        }
    }

    /**
     * Reads the picked contact's number off the main thread and hands it to handleLoadingMessage;
     * a null intent or URI does nothing.
     */
    public final void handleContactIntent(Intent data) {
        if (data == null) return;
        Uri contactData = data.getData();
        if (contactData == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = App.requireInstance().getContentResolver();
                Cursor c = contentResolver.query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                        , null, null, null);
                if (c == null) {
                    return;
                }
                try {
                    // Only the first row is used; the cursor is closed in finally even if the
                    // column lookup throws.
                    if (c.moveToFirst()) {
                        String num = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (!TextUtils.isEmpty(num)) {
                            // What 2 matches the branch in handleLoadingMessage that formats and
                            // fills in the number.
                            Message msg = handler.obtainMessage(2);
                            msg.obj = num;
                            msg.sendToTarget();
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }).start();
    }

    /**
     * Called once the number is complete: hides the mask and side buttons, drops focus and fetches
     * plans for the number now in the field.
     */
    public final void resetViews() {
        exitActivity();
        maskView.setVisibility(View.GONE);
        load(x.http());
        priceGrid.setSelected(true);
        clearButton.setVisibility(View.GONE);
        phoneInput.clearFocus();
        contactButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Strips en_jump before anything else sees the intent, including the base class.
        if (data != null) {
            data.removeExtra("en_jump");
        }
        if (resultCode == Activity.RESULT_OK && isVisible()) {
            // Request code 2 is the contact picker started in initViews; any other OK result is
            // treated as a return from login and retries the confirm.
            if (requestCode == 2) {
                handleContactIntent(data);
            } else {
                UserAccount account = App.requireInstance().getAccount();
                if (account != null) {
                    confirmRecharge(account);
                }
            }
        } else {
            LogUtil.d("resultCode=" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                getActivity().startActivityForResult(intent, 2);
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                phoneInput.setActivated(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Formatting only starts after two characters; count 1 means one character was
                // typed, count 0 means text was removed.
                int length = s.length();
                if (length <= 2) {
                    return;
                }
                if (count == 1) {
                    // After the 3rd and 8th characters a space is appended, so typing 13812345678
                    // yields 138 1234 5678, 13 characters.
                    if (length == 3 || length == 8) {
                        //xxx xxxx xxxx
                        phoneInput.append(" ");
                    }
                } else if (count == 0) {
                    // Deleting back to a trailing space drops it too: removing the digit from 138
                    // 1234 5 leaves 138 1234 with the cursor at 8.
                    if (length > 3 && s.charAt(length - 1) == ' ') {
                        phoneInput.setText(s.subSequence(0, length - 1));
                        phoneInput.setSelection(length - 1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int i = phoneInput.getText().length();

                if (i == lastLength) {
                    return;
                }
                lastLength = i;
                // An empty field resets the plans, hides the clear button and brings back the
                // history list.
                if (i == 0) {
                    //reset price
                    invalidatePrices();
                    clearButton.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                } else if (i == 13) {
                    //xxx xxxx xxxx -> 13
                    resetViews();
                } else {
                    // Any partial or over-long number invalidates plans and swaps the history list
                    // for the clear button.
                    invalidatePrices();
                    contactButton.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                }
            }
        });
        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field shows the mask and deselects the grid; returning false lets
                // the EditText still take focus and place the cursor.
                maskView.setVisibility(View.VISIBLE);
                priceGrid.setSelected(false);
                if (phoneInput.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        priceGrid.setAdapter(priceAdapter);
        priceGrid.setOnItemClickListener(priceClickListener);

        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimRecord item = historyAdapter.getItem(position);
                // Rebuilds the typed format: inserting at 3 and then at 8 turns 13812345678 into
                // 138 1234 5678; the stored number needs at least seven characters for the second
                // insert.
                StringBuilder sb = new StringBuilder(item.getPhone());
                sb.insert(3, ' ');
                sb.insert(8, ' ');
                phoneInput.setText(sb.toString());
            }
        });

        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true so the mask consumes the touch, closing input without the touch
                // reaching views beneath it.
                exitActivity();

                maskView.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                phoneInput.clearFocus();
                return true;
            }
        });
        try {
            // A database error is printed and the adapter keeps whatever data it had.
            List<SimRecord> findAll = x.getDb(AppSettings.daoConfig).selector(SimRecord.class).findAll();
            historyAdapter.setData(findAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        if (msg.what == 2) {
            String phone = (String) msg.obj;
            // Spaces and dashes are removed and a leading +86 dropped, so +86 138-1234-5678
            // becomes 13812345678.
            phone = phone.replaceAll(" ", "").replaceAll("-", "");
            if (phone.startsWith("+86")) {
                phone = phone.substring(3);
            }
            String tempPhone = phone;
            // Only an 11-digit result gets the 3-4-4 spacing; other lengths are shown as cleaned.
            if (tempPhone.length() == 11) {
                phone = tempPhone.substring(0, 3) + " " + tempPhone.substring(3, 7) + " " + tempPhone.substring(7);
            }
            // Setting the text also runs the TextWatcher, which calls resetViews when the length
            // is 13.
            phoneInput.setText(phone);
            resetViews();
        }
    }

    @Override
    public int getStatsIdRes() {
        return 112;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_charge;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        // Plans are requested for the number with spaces removed, as shown in the field when load
        // runs.
        String finalUrl = "https://api.shop-backend.example/trade/recharge/item?phone=" + phoneInput.getText().toString().replace(" ", "");
        RequestParams params = PayRequests.buildPayParams(finalUrl);
        http.post(params, new JsonCallback(this, finalUrl) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<PlanSelection> apiResult = gson.fromJson(result, new TypeToken<ApiResult<PlanSelection>>() {
                }.getType());
                // Unlike confirmRecharge, success here is status 1; the results replace the grid
                // data.
                if (apiResult != null && apiResult.status == 1) {
                    List<PlanSelection> plans = apiResult.getResults();
                    priceAdapter.setData(plans);
                } else {
                    super.onSuccessFail(apiResult);
                    // On failure the current plans stay visible but are all marked invalid so none
                    // can be tapped.
                    List<PlanSelection> data = priceAdapter.getData();
                    for (int i = 0, size = data.size(); i < size; i++) {
                        PlanSelection ps = data.get(i);
                        ps.setValid(false);
                    }
                    priceAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
