/*
 * Screen content that lets the user pick one of three app languages and applies the choice by
 * restarting the app. initViews fills the adapter with simplified Chinese, traditional Chinese and
 * English entries keyed zh_cn, hk_cn and en_us. A row tap only changes selectedLanguage and
 * redraws the list. The toolbar save button stores the choice and sets the matching locale on the
 * resources. It then starts MainActivity in a fresh task and kills the current process.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.ViewHolder;
import app.model.Language;

import com.base.widget.FullListView;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.language)
public class LanguageActivity extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.language_list)
    public FullListView languageList;
    @ViewInject(R.id.toolbar_menu)
    public TextView menuButton;

    public LanguageAdapter languageAdapter = new LanguageAdapter();
    /**
     * Starts as App.language. The adapter compares each row against it to mark the current choice.
     */
    public String selectedLanguage;

    @Override
    public void initViews(View view) {
        super.initViews(view);
        selectedLanguage = App.language;
        List<Language> languageList = new ArrayList<>();
        languageList.add(new Language(getString(R.string.language_cn), "zh_cn"));
        languageList.add(new Language(getString(R.string.language_tw), "hk_cn"));
        languageList.add(new Language(getString(R.string.language_en), "en_us"));
        // settings UI
        languageAdapter.setData(languageList);
        menuButton.setText(R.string.save);
        menuButton.setOnClickListener(this);
        this.languageList.setAdapter(languageAdapter);
        this.languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Language item = (Language) languageAdapter.getItem(position);
                if (item != null) {
                    // Only the selection changes here; nothing is saved until the toolbar button
                    // is clicked.
                    selectedLanguage = item.getValue();
                    languageAdapter.notifyDataSetChanged();
                }
            }
        });
        View viewTipMsg = view.findViewById(R.id.tv_tip_msg);
        if (viewTipMsg != null) {
            viewTipMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public int getStatsIdRes() {
        return 139;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_language;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_menu) {
            // This is null when App.language was null and no row was tapped; in that case save
            // does nothing.
            if (selectedLanguage == null) {
                return;
            }
            App.requireInstance().setLanguage(selectedLanguage);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // An unknown key leaves the locale unchanged, but the key is still saved and the app
            // still restarts.
            switch (selectedLanguage) {
                case "zh_cn":// 简体中文
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "hk_cn":// 繁体中文
                    configuration.locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "en_us":// 英文
                    configuration.locale = Locale.ENGLISH;
                    break;
                default:
                    break;
            }
            resources.updateConfiguration(configuration, dm);
            // The Umeng analytics agent is told the process is about to end, and the thread then
            // pauses for 500 ms before the restart.
            MobclickAgent.onKillProcess(getContext());
            SystemClock.sleep(500);
            LogUtil.d("goMain from: Language");
            Intent intent = new Intent(getContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a new task and
            // removes the old activities.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getContext().startActivity(intent);
            // The process is killed right after the start request, so the next start runs in a new
            // process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            v.setEnabled(false);
        }
    }

    @Override
    public void load(HttpManager http) {
    }

    @Override
    public void handleLoadingMessage(Message msg) {

    }

    /**
     * Each row shows the language name, a check image on the selected row, and a bottom divider on
     * every row except the last.
     */
    class LanguageAdapter extends DataListAdapter<Language> {
        /**
         * A cached item count, read on the first getView call that finds it at 0. Later changes to
         * the data do not update it once it is non-zero.
         */
        public int itemCount = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            // Each row is inflated once and its views are kept in a ViewHolder tag, then reused
            // through convertView.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_language, null);
                holder.textView = (TextView) v.findViewById(R.id.tv_language);
                holder.imageView = (ImageView) v.findViewById(R.id.iv_language);
                holder.bottomLine = v.findViewById(R.id.bottom_line);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            Language mValue = (Language) getItem(position);
            holder.textView.setText(mValue.getName());
            if (TextUtils.equals(mValue.getValue(), selectedLanguage)) {
                holder.imageView.setVisibility(View.VISIBLE);
                // The selected row is disabled and every other row is enabled.
                v.setEnabled(false);
            } else {
                holder.imageView.setVisibility(View.GONE);
                v.setEnabled(true);
            }
            // 最后一个去掉线
            if (itemCount == 0) {
                itemCount = this.getCount();
            }
            // With 3 items, position 2 is the last row, so its divider becomes INVISIBLE and still
            // keeps its space.
            if (position + 1 == itemCount) {
                holder.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }
}
