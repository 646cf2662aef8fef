/*
 * Shows a settings menu whose three items open the language, currency and account screens with
 * startDetailForResult and request code 24576. The currency item appears only when the current
 * member has showManage == 1, and the account item only while logged in. refreshLanguageTips runs
 * on init and again on every resume, so a language change made in a child screen shows up on
 * return.
 */
package app.ui;

import android.os.Message;
import android.view.View;

import com.base.widget.SettingItem;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.setting)
public class SettingActivity extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.btn_language)
    public SettingItem languageItem;  //切换语言
    @ViewInject(R.id.btn_price_unit)
    public SettingItem priceUnitItem;
    @ViewInject(R.id.btn_account)
    public SettingItem accountItem;   //账号设置

    @Override
    public void load(final HttpManager http) {
    }

    @Override
    public int getStatsIdRes() {
        return 140;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_setting;
    }

    @Override
    public void handleLoadingMessage(Message msg) {

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view leave cls null and open nothing.
        Class<?> cls = null;
        int vid = v.getId();
        if (vid == R.id.btn_language) {
            cls = LanguageActivity.class;
        } else if (vid == R.id.btn_price_unit) {
            cls = CurrencyFragment.class;
        } else if (vid == R.id.btn_account) {
            cls = AccountSettingFragment.class;
        }
        if (cls != null) {
            startDetailForResult(cls, 24576, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLanguageTips();
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        languageItem.setOnClickListener(this);
        priceUnitItem.setOnClickListener(this);
        accountItem.setOnClickListener(this);
        if (App.currentMember != null && App.currentMember.showManage == 1) {
            priceUnitItem.setVisibility(View.VISIBLE);
        }
        refreshLanguageTips();
        if (App.requireInstance().isLoggedIn())
            accountItem.setVisibility(View.VISIBLE);
        else
            accountItem.setVisibility(View.GONE);
    }

    public final void refreshLanguageTips() {
        int res = R.string.language_cn;
        // "en_us" and "hk_cn" pick their own labels and currency names; any other value falls to
        // the simplified-Chinese default. The currency tip changes only when a member is present.
        switch (App.language) {
            case "en_us":
                res = R.string.language_en;
                if (App.currentMember != null) {
                    priceUnitItem.setTipText(App.currentMember.englishName);
                }
                break;
            case "hk_cn":
                res = R.string.language_tw;
                if (App.currentMember != null) {
                    priceUnitItem.setTipText(App.currentMember.traditionalName);
                }
                break;
            default: //zh_cn
                res = R.string.language_cn;
                if (App.currentMember != null) {
                    priceUnitItem.setTipText(App.currentMember.chineseName);
                }
                break;
        }
        languageItem.setTipText(res);
    }
}
