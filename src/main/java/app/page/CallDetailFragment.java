/*
 * Shows the call history for one number and lets the user dial or message it. initView reads the
 * number from the extras key "en_id" and the address from "en_address", builds the list adapter
 * and fills the header with the nickname; loadData then fills the adapter with the call logs
 * stored for that number, while the two buttons act on the address.
 */
package app.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.model.CallLog;
import app.voip.VoipManager;
import app.telephone.model.CallSummary;
import app.ui.adapter.ContactCallAdapter;

import com.elmevik.ws.myapp.R;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 通话详情界面
 */
@ContentView(R.layout.fragment_calldetail)
public class CallDetailFragment extends BaseBindActivity {
    @ViewInject(R.id.lv_call_list)
    public ListView callList;
    @ViewInject(R.id.tv_contact_name)
    public TextView contactNameView;

    public String phoneNumber;
    public String address;
    public String contactName;
    /**
     * 通话记录适配器
     */
    public ContactCallAdapter adapter;

    @Event(value = {R.id.tv_phone, R.id.tv_ems})
    private void click(View view) {
        switch (view.getId()) {
            case R.id.tv_phone:
                // Dials the address from "en_address"; phoneNumber only keys the call-log query.
                dialNumber(address);
                break;
            case R.id.tv_ems:
                openEmsPage();
                break;
        }
    }

    @Override
    public void loadData(final HttpManager http) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            List<CallLog> list = CallLog.queryByRealtionId(phoneNumber);
            // A null or empty result leaves whatever data the adapter already holds, so the list
            // is never cleared here.
            if (list != null && list.size() > 0) {
                adapter.setData(list);
            }
        }
    }

    public final void openEmsPage() {
        // Without an address there is no thread to open, so the tap does nothing.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("en_id", address);
        args.putString("en_title", contactName);
        startDetail(SmsDetailFragment.class, args);
    }

    @Override
    public void initView(View root) {
        Bundle args = extras;
        if (args != null) {
            phoneNumber = args.getString("en_id");
            address = extras.getString("en_address");
        }
        // loadData calls setData on this adapter, so it has to exist before any load runs.
        adapter = new ContactCallAdapter();
        callList.setAdapter(adapter);

        super.initView(root);
        contactNameView.setText(CallSummary.getNickName(address, getContext()));
        // Read back from the view so contactName is exactly the text getNickName produced;
        // openEmsPage passes it as the message page title.
        contactName = contactNameView.getText().toString();
        VoipManager.getInstance().setCallListener(null);
    }

    @Override
    public int getStatsIdRes() {
        return 171;
    }

    @Override
    public int getTitleRes() {
        return R.string.call_detail_title;
    }
}
