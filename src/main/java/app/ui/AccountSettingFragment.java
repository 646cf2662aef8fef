/*
 * Lists the accounts linked to the signed-in user as swipeable rows and lets the user switch to
 * one of them, remove one, or open the add-account screen. initViews records the current account
 * id and then fills the list from a cached copy of the manage response. load fetches the same
 * response from the server, binds it, and saves it back to the cache when it carries an item. Each
 * row's delete area and content area share one click handler, which finds the row's entry through
 * the position stored in the view tag. A single slide listener tracks the row whose menu is open,
 * so opening or dragging another row closes that menu.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.widget.SlideLayout;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.AddAccountActivity;
import com.elmevik.ws.myapp.R;

import app.model.UserAccount;
import app.model.AccountList;
import app.model.ApiResult;
import app.util.AppSettings;
import app.util.PayRequests;
import app.page.BaseBindActivity;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.adapter.DataListAdapter;
import app.common.Logger;
import app.voip.VoipManager;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout comes from the annotation. The row list, the OK view that opens the add-account
 * screen, and a tip area that can be dismissed are injected by id.
 */
@ContentView(R.layout.fragment_setting_account)
public class AccountSettingFragment extends BaseBindActivity implements View.OnClickListener {
    @ViewInject(R.id.list)
    private ListView accountList;

    @ViewInject(R.id.view_ok)
    private View okView;

    @ViewInject(R.id.ll_tip_layout)
    private View tipLayout;

    @ViewInject(R.id.tv_tip)
    private TextView tipText;

    @ViewInject(R.id.iv_close)
    private View closeView;

    /**
     * account manage info
     */
    private AccountList manageInfo;
    /**
     * Id of the account the app is signed in with. The matching row shows the select mark and
     * cannot slide, and a successful switch replaces this id.
     */
    private String currentAccountId;
    /**
     * The row whose delete menu is open, or null. Only slideListener sets or clears it.
     */
    private SlideLayout openSlide;
    /**
     * Avatar images share these options: the blank head drawable is shown while loading and on
     * failure, and the image is stretched to fill the view.
     */
    private ImageOptions imageOptions  = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.account_head_blank)
            .setFailureDrawableId(R.drawable.account_head_blank)
            .setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    /**
     * Rows use a SlideLayout item layout. A recycled row keeps the holder stored in its tag and
     * only gets new position tags and new data.
     */
    private DataListAdapter<AccountList.AccountEntry> accountAdapter =  new DataListAdapter<AccountList.AccountEntry>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            View root = null;
            SlideLayout slideLayout = null;
            if (convertView == null) {
                vh = new ViewHolder();
                root = LayoutInflater.from(getContext()).inflate(R.layout.item_account_info_slide, null);
                vh.titleText = (TextView) root.findViewById(R.id.tv_title);
                vh.contentText = (TextView) root.findViewById(R.id.tv_content);
                vh.iconView = (ImageView) root.findViewById(R.id.iv_icon);
                vh.selectView = root.findViewById(R.id.iv_select);
                vh.actionView = root.findViewById(R.id.view_delete);
                // The fragment handles clicks on both the delete area and the content area. The
                // position tag set further down tells onClick which entry was tapped.
                vh.actionView.setOnClickListener(AccountSettingFragment.this);
                vh.contentArea = root.findViewById(R.id.content);
                vh.contentArea.setOnClickListener(AccountSettingFragment.this);
                // The item layout's root is treated as a SlideLayout, so the slide listener is
                // attached once for each inflated row rather than on every bind.
                slideLayout = (SlideLayout) root;
                if(slideLayout!=null){
                    slideLayout.setOnStateChangeListener(slideListener);
                }
                root.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
                root = convertView;
                slideLayout = (SlideLayout) convertView;
            }
            // Tags are set again on every bind because a recycled view may now show a different
            // position than the one it was inflated for.
            vh.actionView.setTag(position);
            vh.contentArea.setTag(position);
            AccountList.AccountEntry entry = getItem(position);
            if (entry != null) {
                vh.titleText.setText(entry.getUsername());
                // Only a null signature falls back to the slogan string. An empty signature is
                // shown as an empty line.
                String content = entry.getSignature();
                if(content == null){
                    vh.contentText.setText(R.string.slogan);
                }else{
                    vh.contentText.setText(content);
                }
                x.image().bind(vh.iconView, entry.getHeadImg(), imageOptions);
                // The current account's row cannot slide, so it never exposes a delete action.
                // Every other row can slide.
                if(TextUtils.equals(currentAccountId,entry.getAccountId())){
                    slideLayout.setSlideable(false);
                    vh.selectView.setVisibility(View.VISIBLE);
                }else{
                    slideLayout.setSlideable(true);
                    vh.selectView.setVisibility(View.INVISIBLE);
                }
            }
            return root;
        }
    };

    private SlideLayout.OnStateChangeListener slideListener = new SlideLayout.OnStateChangeListener() {
        @Override
        public void onClose(SlideLayout slideLayout) {
            // The tracked row is cleared only when the row that closed is the tracked one, so a
            // late close event from an older row leaves a newer open row in place.
            if(openSlide!=null && openSlide.equals(slideLayout)){
                Logger.e("currentOpenSlide is closed:");
                openSlide= null;
            }
        }

        @Override
        public void onMove(SlideLayout slideLayout) {
            // As soon as another row starts moving, the menu of the open row closes.
            if(openSlide!=null){
                if(!openSlide.equals(slideLayout)){
                    openSlide.closeMenu();
                }
            }
        }

        @Override
        public void onOpen(SlideLayout slideLayout) {
            // Any previously open row is closed before the new one is recorded, so at most one row
            // is tracked as open.
            if(openSlide!=null){
                openSlide.closeMenu();
            }
            openSlide = slideLayout;
        }
    };

    @Override
    public void initViews(View rootView) {
        // The current id is read before the adapter and cache are bound, so rows bound from the
        // cache already mark the selected account. With no account, the id stays null.
        UserAccount sample = App.requireInstance().getAccount();
        if(sample!=null){
            currentAccountId = sample.getAccountId();
        }
        super.initViews(rootView);
        okView.setOnClickListener(this);
        accountList.setAdapter(accountAdapter);
        closeView.setOnClickListener(this);
        // Cached data fills the list at once, and load replaces it with the server's answer when
        // that arrives.
        loadCachedManage();
    }

    @Override
    public void load(HttpManager http) {
        /// load service manage info.
        String url = "https://api.service.example/account/manage";
        // PayRequests builds the request parameters from the URL. The body is parsed as an
        // ApiResult wrapping AccountList.
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this,url){
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<AccountList> res = gson.fromJson(result,new TypeToken<ApiResult<AccountList>>(){}.getType());
                if(res!=null && res.isSuccess()){
                    // Only the first result item is used. The raw body is cached under the URL as
                    // its key only when that item is non-null, and loadCachedManage reads that
                    // same key.
                    manageInfo = res.getFirstItem();
                    bindManageInfo();
                    if(manageInfo!=null){
                        /// a valide config.
                        AppSettings.saveString(url,result);
                    }
                }else{
                    // A response that cannot be parsed or is not a success goes to the base
                    // callback's failure handling, and the list is left untouched.
                    super.onSuccessFail(res);
                }
            }
        });
    }

    /**
     * Pushes manageInfo's accounts into the adapter and then shows or hides the tip area. A null
     * manageInfo changes nothing. A missing tip layout skips the tip step, but the list is still
     * updated.
     */
    private void bindManageInfo(){
        if(manageInfo == null){return;};
        accountAdapter.setData(manageInfo.getAccount());
        if(tipLayout==null){return;};
        String tip = manageInfo.getTips();
        // An empty tip hides the tip area. A non-empty tip sets the text and shows the area.
        if(TextUtils.isEmpty(tip)){
            tipLayout.setVisibility(View.GONE);
        }else{
            tipText.setText(tip);
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the body that load saved under the same URL key, in the same way load does. An empty
     * cache, or a cached body that is not a success, leaves the list as it is.
     */
    private void loadCachedManage(){
        String url = "https://api.service.example/account/manage";
        String  cache = AppSettings.getStringSafe(url);

        if(!TextUtils.isEmpty(cache)){
            ApiResult<AccountList> res = gson.fromJson(cache,new TypeToken<ApiResult<AccountList>>(){}.getType());
            if(res!=null && res.isSuccess()){
                manageInfo = res.getFirstItem();
                bindManageInfo();
            }
        }
    }

    /**
     * The tapped view is disabled while its case runs and enabled again at the end. Requests are
     * only started here, so the view is enabled again before they answer.
     */
    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        switch (v.getId()){
            case R.id.view_ok:{
                Intent i = new Intent(getContext(), AddAccountActivity.class);
                // Opens the add-account screen for a result with request code 0 and plays the
                // down_enter animation on the way in.
                startActivityForResult(i,0);
                getActivity().overridePendingTransition(R.anim.down_enter,0);
            }
            break;

            case R.id.view_delete:{
                // The tag holds the row position written in getView.
                int pos = (int)v.getTag();
                AccountList.AccountEntry entry = accountAdapter.getItem(pos);
                // The account id is appended to the query string without encoding.
                String url = "https://api.service.example/account/remove?accountId=" + entry.getAccountId();
                x.http().post(PayRequests.buildPayParams(url),new JsonCallback(null,url){
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        // The account captured when the button was clicked is looked up again by
                        // its id and removed once the server confirms.
                        ApiResult<Object> res = gson.fromJson(result,new TypeToken<ApiResult<Object>>(){}.getType());
                        if(res!=null && res.isSuccess()){
                            // Matching by id rather than reusing pos keeps the removal correct if
                            // rows shifted while the request was running. If no row has that id
                            // any more, nothing is removed.
                            for(int i = 0; i < accountAdapter.getCount(); i++){
                                if(TextUtils.equals(accountAdapter.getItem(i).getAccountId(), entry.getAccountId())){
                                    accountAdapter.delData(i);
                                    break;
                                }
                            }
                        }
                    }
                });
                break;
            }
            case R.id.content:{
                int pos = (int)v.getTag();
                AccountList.AccountEntry entry = accountAdapter.getItem(pos);
                // A position with no entry is only logged, and no request is made.
                if(entry == null){
                    Logger.i("Should't be there:NullPointException:pos="+pos);
                    break;
                }
                // Tapping the account already in use only logs. Its row also cannot slide, so it
                // cannot be deleted.
                if(TextUtils.equals(currentAccountId,entry.getAccountId())){
                    Logger.e("Should't be there:current is on select");
                    break;
                }
                String url = "https://api.service.example/account/change?accountId=" + entry.getAccountId();
                // The switch request is sent only after the user confirms the dialog. Cancelling
                // does nothing.
                showConfirm(getString(R.string.trust_change_account), new VoipManager.ConfirmCallback(){
                    @Override
                    public void onConfirm() {
                        x.http().post(PayRequests.buildPayParams(url),new JsonCallback(AccountSettingFragment.this,url){
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                ApiResult<UserAccount> res = gson.fromJson(result,new TypeToken<ApiResult<UserAccount>>(){}.getType());
                                if(res!=null && res.isSuccess()){
                                    UserAccount account = res.getFirstItem();
                                    if(account!=null){
                                        // The returned account is persisted as the app's account
                                        // and becomes the current id. refreshData and the success
                                        // toast run even when the result holds no item.
                                        App.requireInstance().persistAccount(account);
                                        currentAccountId = account.getAccountId();
                                    }
                                    refreshData();
                                    showToast(getString(R.string.change_account_success));
                                }else{
                                    super.onSuccessFail(res);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            break;

            case R.id.iv_close:{
                // Dismissing the tip only hides it for this screen. The next bind with a non-empty
                // tip shows it again.
                if(tipLayout!=null) tipLayout.setVisibility(View.GONE);
            }
            break;
        }
        v.setEnabled(true);
    }

    @Override
    public int getStatsIdRes() {
        return 174;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_account;
    }
}
