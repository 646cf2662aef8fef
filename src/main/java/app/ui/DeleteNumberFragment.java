/*
 * Lists the user's numbers so one can be deleted. load posts to the delete-list endpoint and hands
 * the results to numberAdapter, whose rows enable a delete button only for numbers not in use.
 * Tapping that button reads the row position from the button's tag, and onClick posts message 6
 * carrying the number's id. handleLoadingMessage turns that message into a confirmation dialog
 * and, on confirm, calls NumberSyncManager.deleteNumber and reloads the list after a status 1
 * reply.
 */
package app.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.SimRecord;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.dialog.MessageDialog;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;

import java.util.Date;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;

public class DeleteNumberFragment extends PullRefreshListFragment implements View.OnClickListener
{
    /**
     * Each row's child views are looked up once per new view and cached in a ViewHolder. The
     * change-number view is hidden, and the delete button is shown and routed to the fragment's
     * onClick.
     */
    public DataListAdapter<SimRecord> numberAdapter = new DataListAdapter<SimRecord>(){
        public ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.default_small)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(DeleteNumberFragment.this.getContext())
                        .inflate(R.layout.item_number, null);
                holder.countryImage = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.countryText = (TextView) convertView.findViewById(R.id.tv_country);
                holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
                holder.detailText = (TextView) convertView.findViewById(R.id.tv_detail);

                View changeView = convertView.findViewById(R.id.tv_change_number);
                if(changeView != null)
                    changeView.setVisibility(View.GONE);

                holder.okView = (ImageView) convertView.findViewById(R.id.view_ok);
                holder.okView.setVisibility(View.VISIBLE);
                holder.okView.setOnClickListener(DeleteNumberFragment.this);

                convertView.setTag(holder);
            }

            ViewHolder h = (ViewHolder) convertView.getTag();
            SimRecord number = getItem(position);

            h.countryText.setText(number.getCountry());
            h.numberText.setText(number.getPhone());
            if(!TextUtils.isEmpty(number.countryImg))
                org.xutils.x.image().bind(h.countryImage, number.countryImg, imageOptions);

            // Only idle numbers get a position tag and an enabled button, so onClick is reached
            // only for numbers that can be deleted.
            final boolean isUsing = number.isOnline();
            h.okView.setEnabled(!isUsing);
            if(isUsing){
                h.detailText.setTextColor(usingColor);
                h.detailText.setText(R.string.number_using);
            }else{
                // The tag is the adapter position, not the list position, so the header added in
                // initViews does not shift it.
                h.okView.setTag(Integer.valueOf(position));

                h.detailText.setTextColor(unusedColor);
                final long endTimeMs = number.getEndTime();
                // An end time of zero or less shows the unused label; any positive value is shown
                // as a formatted date.
                if(endTimeMs <= 0){
                    h.detailText.setText(R.string.number_unused);
                }else{
                    String date = App.dateFormat.format(new Date(endTimeMs));
                    h.detailText.setText(DeleteNumberFragment.this.getString(R.string.number_use_last, date));
                }
            }

            return convertView;
        }
    };
    /**
     * Set in initViews before the adapter is attached, because getView uses them for the status
     * text.
     */
    public int usingColor, unusedColor;

    @Override public void initViews(View view) {
        super.initViews(view);
        this.usingColor = getResources().getColor(R.color.red);
        this.unusedColor = getResources().getColor(R.color.textGrayB4);

        View head = LayoutInflater.from(getContext()).inflate(R.layout.list_head, null);
        listView.addHeaderView(head);
        listView.setAdapter(numberAdapter);
    }

    @Override public void load(HttpManager http) {
        super.load(http);
        String api_url = "https://api.appservice.example/number/del/list";
        RequestParams rp = PayRequests.buildPayParams(api_url);
        http.post(rp, new JsonCallback(this, api_url){
            @Override public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult apiResult = gson.fromJson(result,
                        new TypeToken<ApiResult<SimRecord>>(){}.getType());
                // An empty list is a valid result and clears the adapter.
                if( apiResult != null && apiResult.status == 1 ){
                    numberAdapter.setData(apiResult.getResults());
                }else{
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }

    @Override public int getTitleRes() {
        return R.string.title_delete_number;
    }

    @Override public int getStatsIdRes() {
        return 117;
    }

    /**
     * A null item means the tag no longer matches the adapter's data. Instead of posting a delete,
     * the user sees a generic error toast and a crash report records the position and the item
     * count.
     */
    @Override public void onClick(View v) {
        int pos = (Integer)v.getTag();
        SimRecord number = numberAdapter.getItem(pos);
        if(number == null){
            Toast.makeText(getContext(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
            App.reportCrash("[Err.DeleteNumber]:"+pos+"/"+numberAdapter.getCount());
            return;
        }
        // The dialog is built from this message rather than here. Case 6 in handleLoadingMessage
        // expects msg.obj to be the id as a String.
        android.os.Message msg = handler.obtainMessage(6);
        msg.obj = number.getId();
        msg.sendToTarget();
    }

    @Override public void handleLoadingMessage(android.os.Message msg) {
        switch (msg.what){
            default:
                // Every message other than 6 goes to the superclass.
                super.handleLoadingMessage(msg);
                break;
            case 6:{
                String id = (String) msg.obj;
                LogUtil.d("showDialog:"+"delNumber:"+id);
                final String numberId = id;
                MessageDialog msgDlg = new MessageDialog(null,
                        getString(R.string.tip_delete_number),
                        getString(R.string.cancel),
                        null,
                        new String[]{getString(R.string.ok)},
                        getContext(), Dialog2.DialogStyle.Alert,
                        new DialogClickListener(){
                            @Override
                            public void onClick(Dialog2 dialog, int which){
                                // A negative which returns without deleting; any other index sends
                                // the delete request.
                                if(which < 0) return;

                                // The callback has a null owner and a label naming the id. Network
                                // errors show a toast, and a status 1 reply reloads the list
                                // through refreshData so the deleted number disappears.
                                NumberSyncManager.deleteNumber(numberId, new JsonCallback(null, "deleteNumber:"+numberId){
                                    @Override public void onError(Throwable ex, boolean isOnCallback) {
                                        super.onError(ex, isOnCallback);
                                        Toast.makeText(DeleteNumberFragment.this.getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override public void onSuccess(String sret) {
                                        super.onSuccess(sret);
                                        ApiResult rt = gson.fromJson(sret,
                                                new TypeToken<ApiResult<Object>>(){}.getType());
                                        if( rt != null && rt.status == 1){
                                            //Success
                                            DeleteNumberFragment.this.refreshData();
                                        }else{
                                            Toast.makeText(DeleteNumberFragment.this.getContext(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
                                            super.onSuccessFail(rt);
                                        }
                                    }
                                });
                            }
                        });
                msgDlg.setCancelable(true);
                msgDlg.show();
            }
            break;
        }
    }
}
