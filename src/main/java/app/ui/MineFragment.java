package app.ui;

import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.UserInfo;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;

/**
 * Tab 3 of MainActivity: the user's own screens that neither another screen nor the Home menu
 * opens. The profile row opens UserInfoFragment with the profile of /account/info/v2.4 as
 * "en_json"; the other rows open the order list and the gift cards.
 */
@ContentView(R.layout.fragment_mine)
public class MineFragment extends BaseFragment implements View.OnClickListener {

    public UserInfo userInfo;

    @Override
    public void initViews(View root) {
        super.initViews(root);
        root.findViewById(R.id.btn_user_info).setOnClickListener(this);
        root.findViewById(R.id.btn_my_order).setOnClickListener(this);
        root.findViewById(R.id.btn_my_gift_card).setOnClickListener(this);
    }

    @Override
    public void load(HttpManager http) {
        if (!App.requireInstance().isLoggedIn()) {
            userInfo = null;
            return;
        }
        super.load(http);
        String url = "https://api.travelnet.example/account/info/v2.4";
        RequestParams params = PayRequests.buildPayParams(url);
        http.post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<UserInfo> apiResult = gson.fromJson(result, new TypeToken<ApiResult<UserInfo>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    userInfo = apiResult.getFirstItem();
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every row needs a login; 24576 routes the login result back to this tab.
        if (App.requireInstance().requireLogin(this, 24576) == null) {
            return;
        }
        Class<?> cls = null;
        Bundle extras = null;
        int vid = v.getId();
        if (vid == R.id.btn_user_info) {
            // The profile comes from load; until it is there, the row loads it again.
            if (userInfo == null) {
                refreshData();
                return;
            }
            extras = new Bundle();
            extras.putString("en_json", gson.toJson(userInfo.getProfile()));
            cls = UserInfoFragment.class;
        } else if (vid == R.id.btn_my_order) {
            cls = OrderListFragment2.class;
        } else if (vid == R.id.btn_my_gift_card) {
            cls = GiftCardFragment.class;
        }
        startDetail(cls, extras);
    }

    @Override
    public int getTitleRes() {
        return R.string.tab_mine;
    }

    @Override
    public boolean isActionBarEnabled() {
        return false;
    }
}
