/*
 * Shows the real-name authentication groups of an order in an expandable list and collects values
 * for the first group whose audit status is -1. load fetches the groups for the order code taken
 * from the arguments in initViews, expands them all, shows the OK view only when such a group
 * exists, and seeds inputValues with values the server already holds. Tapping an item in a group
 * with a negative status opens a text input screen, an in-place picker dialog, or an image upload
 * screen. The chosen value is written both to the item and to inputValues under the item's key.
 * The OK handler checks that every item of the editable group has an entry, sends inputValues as a
 * JSON array of key/value objects, and reloads after success.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.AuditInfo;
import app.model.AuthItem;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;

/**
 * for real name authenticate  show
 */
@ContentView(R.layout.fragment_expand_list)
public class AuthExpandFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
    @ViewInject(android.R.id.list)
    private ExpandableListView listView;

    @ViewInject(R.id.view_ok)
    private View okView;

    /**
     * Taken from the arguments in initViews, with empty as the default. It is sent with both the
     * info request and the upload.
     */
    private String orderCode = "";
    /**
     * Replaced as a whole on every successful load. The adapter and the click handlers read it by
     * group position.
     */
    private List<AuditInfo> authGroups = new ArrayList<>(0);
    /**
     * Entered values keyed by item key. The upload sends this map, not the items, so every entry
     * in it is sent.
     */
    private HashMap<String,String> inputValues = new HashMap<>();

    /**
     * The items to check come from the first group with status -1. Without such a group, the
     * handler returns without sending anything.
     */
    @Event(R.id.view_ok)
    private void onClickOK(View v){
        v.setEnabled(false);
        List<AuthItem> items = null;
        int groupSize = authGroups.size();
        for (int i = 0; i < groupSize; i++) {
            AuditInfo ai = authGroups.get(i);
            if(ai.getAuditStatus()==-1){
                items = ai.getAuthentications();
                break;
            }
        }
        if(items == null){return;};
        int size = items.size();
        for(int i =0; i < size; i++){
            AuthItem item = items.get(i);
            // Only the first item with no entry is flagged and redrawn with its error area, and
            // the upload stops there. Later missing items are flagged on later attempts.
            if(inputValues.get(item.getKey())==null){
                item.setErr(true);
                adapter.notifyDataSetChanged();
                return;
            }
        }

        // The map is empty here only when the editable group has no items. In that case nothing is
        // sent and the map is just logged.
        if(inputValues.size()>0){
            // For a map holding k1=v1 this builds [{"key":"k1","value":"v1"}]. Each pair ends with
            // a comma, and the last comma is overwritten by the closing bracket. Pairs appear in
            // HashMap iteration order.
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for(Map.Entry<String, String> en : inputValues.entrySet()){
                sb.append("{\"key\":\"");
                sb.append(escapeJson(en.getKey()));
                sb.append("\",\"value\":\"");
                sb.append(escapeJson(en.getValue()));
                sb.append("\"},");
            }
            sb.setCharAt(sb.length()-1, ']');
            // The array is encoded with the single-argument URLEncoder.encode and sent as a query
            // parameter next to the order code, which is appended as is.
            String url = String.format("https://api.service.example/trade/authenticate?params=%s&orderCode=%s"
                    ,URLEncoder.encode(sb.toString()),orderCode);
            x.http().post(PayRequests.buildPayParams(url),new JsonCallback(this,url){
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request makes OK tappable again so the user can retry.
                    super.onError(ex, isOnCallback);
                    okView.setEnabled(true);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<Object> res = gson.fromJson(result,new TypeToken<ApiResult<Object>>(){}.getType());
                    if(res!=null && res.isSuccess()){
                        Toast.makeText(getContext(),R.string.auth_upload_success,Toast.LENGTH_SHORT).show();
                        // After a successful upload the groups are fetched again, so statuses and
                        // values shown come from the server.
                        load(x.http());
                    }else{
                        super.onSuccessFail(res);
                        okView.setEnabled(true);
                    }
                }
            });

        }else{
            LogUtil.d("upload auth:" + inputValues);
        }
    }

    // escapes backslashes and quotes so the text stays inside its JSON string
    private static String escapeJson(String text) {
        // A null value passes through unchanged. Backslashes are doubled before quotes are
        // escaped, so the backslashes added for quotes are not doubled again. For example, a"b\
        // becomes a\"b\\.
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.service.example/account/authinfo?orderCode=" + orderCode;
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this,url){
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<AuditInfo> r = gson.fromJson(result,new TypeToken<ApiResult<AuditInfo>>(){}.getType());
                if(r!=null && r.isSuccess()){
                    // All returned groups replace the previous ones, and each one is expanded
                    // next. initViews consumes group clicks, so they cannot be collapsed by
                    // tapping.
                    authGroups =r.getResults();
                    adapter.notifyDataSetChanged();
                    int size = adapter.getGroupCount();
                    for(int i = 0 ; i < size; i++){
                        listView.expandGroup(i);
                    }
                    size = authGroups.size();
                    for(int i =0; i<size; i++){
                        AuditInfo ai = authGroups.get(i);
                        // Groups before the first status -1 group set OK to gone. Finding that
                        // group makes OK visible and ends the loop. So OK ends visible exactly
                        // when such a group exists in a non-empty list.
                        if(ai.getAuditStatus() == -1){
                            okView.setVisibility(View.VISIBLE);
                            List<AuthItem> items = ai.getAuthentications();
                            if(items!=null){
                                int iSize = items.size();
                                for(int j=0;j<iSize;j++){
                                    AuthItem ai2 = items.get(j);
                                    String k = ai2.getKey();
                                    String v = ai2.getValue();
                                    // A server value is copied in only when the map has no
                                    // non-empty value for that key, so values the user entered
                                    // before a reload survive it.
                                    if(!TextUtils.isEmpty(v) && TextUtils.isEmpty(inputValues.get(k))){
                                        inputValues.put(k, v);
                                    }
                                }
                            }
                            break;
                        }else{
                            okView.setVisibility(View.GONE);
                        }
                    }
                }else{
                    super.onSuccessFail(r);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results carry the text plus the group and child positions that onChildClick put in the
        // bundle. The -1 defaults mean a result without positions is ignored.
        if(resultCode == Activity.RESULT_OK && data!=null){
            String value = data.getStringExtra("en_data_text");
            int groupPos = data.getIntExtra("pos_parent",-1),
                    childPos = data.getIntExtra("pos_child", -1);
            if(groupPos >=0 && childPos >= 0){
                AuditInfo ai = authGroups.get(groupPos);
                AuthItem ai2 = ai.getAuthentications().get(childPos);
                // The value is stored on the item and in the map, so both the row text and the
                // upload see it.
                ai2.setValue(value);
                inputValues.put(ai2.getKey(),ai2.getValue());
                adapter.notifyDataSetChanged();
                LogUtil.d("groupPos="+groupPos+",childPos=" + childPos+",key=" + ai2.getKeyName()+",value=" + ai2.getValue());
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        LogUtil.d("onChildClick:"+groupPosition+","+childPosition);
        // Only groups with a negative status are editable. Returning false for other groups leaves
        // the click to the list's default handling.
        if(authGroups.get(groupPosition).getAuditStatus()<0){
            AuthItem a = authGroups.get(groupPosition).getAuthentications().get(childPosition);
            // Tapping an item clears its error flag before it is edited.
            a.setErr(false);
            String type = a.getType();
            Class clazz = null;
            Bundle b = null;
            switch (type){
                // One-line text input titled with the item name, with a hint built from that name
                // and prefilled with the current map value.
                case "text":
                    clazz = InputFragment.class;
                    b = new Bundle();
                    b.putInt("flag_line",1);
                    b.putString("flag_title",a.getKeyName());
                    b.putString("flag_text_hint",getString(R.string.input_tip)+a.getKeyName());
                    b.putString("en_data_text",inputValues.get(a.getKey()));
                    break;
                // Choices come from a comma-separated string, so "A,B,C" gives three options. The
                // pick is applied on this screen, so no class is set and nothing is started.
                case "trySelect":
                    String items = a.getSelectItem();
                    String[] itemAvables = items.split(",");
                    PickerDialog dialog = new PickerDialog<String>(getActivity(),itemAvables);
                    AppSettings.styleDialog(getResources(),dialog);
                    dialog.setTitle(a.getKeyName());
                    dialog.setOnItemPickListener(new PickerDialog.OnItemPickListener<String>() {
                        @Override
                        public void onItemPicked(int position, String item) {
                            a.setValue(item);
                            inputValues.put(a.getKey(),item);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show();

                    break;
                // The upload screen receives the upload rule as its hint, the sample image, and
                // the current value.
                case "file":
                    clazz = ImageUploadActivity.class;
                    b = new Bundle();
                    b.putString("flag_text_hint",a.getUploadRule());
                    b.putString("flag_simple",a.getSampleImg());
                    b.putString("en_data_text",inputValues.get(a.getKey()));
                    break;
            }

            if(clazz!=null){
                if(b!=null){
                    // The source fragment and the positions go into the bundle so onActivityResult
                    // can find the item again.
                    b.putString("fragment_src", AuthExpandFragment.class.getCanonicalName());
                    b.putInt("pos_parent",groupPosition);
                    b.putInt("pos_child",childPosition);
                }
                // Started with request code 0. Item types other than the three handled leave the
                // class null, so nothing opens.
                startDetailForResult(clazz,0,b);
            }
            // Any editable tap enables OK again, including after a validation stop in the OK
            // handler.
            okView.setEnabled(true);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void initViews(View rootView) {
        // The order code is read and the en_url argument is removed before the base class sets up
        // the views.
        Bundle args = arguments;
        if(args!=null){
            orderCode = args.getString("orderCode","");
            args.remove("en_url");
        }
        super.initViews(rootView);
        rootView.findViewById(R.id.view_ok).setVisibility(View.VISIBLE);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setOnChildClickListener(this);
        listView.setAdapter(adapter);
        // Group clicks are consumed so the groups expanded by load stay open.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // When App.stateFlag is negative, the scrollbar is shown permanently instead of fading.
        if(App.stateFlag < 0){
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(false);
        }
        // OK stays hidden until load finds a group with status -1.
        okView.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        // When opened with en_jump set, back starts MainActivity and reports the press as handled.
        // Otherwise the base class decides.
        if(arguments !=null && arguments.getBoolean("en_jump",false)){
            LogUtil.d("goMain");
            startActivity(new Intent(getActivity(),MainActivity.class));
            return true;
        }else{
            return super.onBackPressed();
        }
    }

    /**
     * Reads authGroups directly, so calling notifyDataSetChanged after changing the list or its
     * items is enough to redraw. Ids are plain positions.
     */
    private BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return authGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return authGroups.get(groupPosition).getAuthentications().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return authGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return authGroups.get(groupPosition).getAuthentications().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_expand_parent,null);
            }
            // The group layout's root is a TextView showing the group's audit status name.
            TextView tv  = (TextView) convertView;
            AuditInfo ainfo =  authGroups.get(groupPosition);
            tv.setText(ainfo.getAuditStatusName());
            return tv;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_child_auth,null);
                vh = new ViewHolder();
                // The holder's fields are reused for this layout: tv_number shows the item name,
                // tv_country shows the value, iv_image is shown only for editable groups, and
                // view_error_area marks missing input.
                vh.titleText = (TextView) convertView.findViewById(R.id.tv_number);
                vh.contentText = (TextView) convertView.findViewById(R.id.tv_country);
                vh.iconView = (ImageView) convertView.findViewById(R.id.iv_image);
                vh.actionView = convertView.findViewById(R.id.view_error_area);
                convertView.setTag(vh);
            }else{
                vh = (ViewHolder) convertView.getTag();
            }
            AuditInfo ainfo =  authGroups.get(groupPosition);
            AuthItem item = ainfo.getAuthentications().get(childPosition);
            vh.titleText.setText(item.getKeyName());

            if(item.isErr()){
                vh.actionView.setVisibility(View.VISIBLE);
            }else{
                vh.actionView.setVisibility(View.GONE);
            }

            if(authGroups.get(groupPosition).getAuditStatus() < 0){
                vh.iconView.setVisibility(View.VISIBLE);
            }else{
                vh.iconView.setVisibility(View.GONE);
            }
            // The item's own value wins, then the map entry. With neither, a placeholder is chosen
            // by type. A file item with a value shows the uploaded string instead of the value.
            // For example, a text item with no value shows setting_tips_empty, and an unknown type
            // with no value shows empty text.
            String value = item.getValue();
            String type = item.getType();
            if(TextUtils.isEmpty(value)){
                value = inputValues.get(item.getKey());
            }
            if(TextUtils.isEmpty(value) && type!=null) {
                switch (type) {
                    case "text":
                        value = getString(R.string.setting_tips_empty);
                        break;
                    case "file":
                        value = getString(R.string.upload_empty);
                        break;
                    case "trySelect":
                        value = getString(R.string.select_empty);
                        break;
                }
            }else if(TextUtils.equals(type,"file")){
                value = getString(R.string.upload_already);
            }
            vh.contentText.setText(value);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so onChildClick receives taps even on groups that are not
            // editable, where it returns false.
            return true;
        }
    };

    @Override
    public int getStatsIdRes() {
        return 102;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_real_auth;
    }

}
