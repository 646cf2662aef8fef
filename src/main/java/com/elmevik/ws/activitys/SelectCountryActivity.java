/*
 * Shows a list of countries loaded from a POST request keyed by the app's currency id, sorted,
 * cached in a local database table and grouped by initial with a letter side bar for jumping.
 * onCreate runs initToolbar, then initView (which reads the select mode from the launching
 * intent), then loadCountries. Network callbacks fill the adapter and post messages to the weak
 * handler, which toggles the progress dialog, the error view and the list and redraws the side
 * bar. When the select mode is zero or more, tapping a row fetches that country's localized names
 * and returns them in the result intent before finishing.
 */
package com.elmevik.ws.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.base.widget.SideBar;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.Country2;
import app.util.AppSettings;
import app.util.PayRequests;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.common.Logger;
import app.common.NetworkUtils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 国家选择
 */
@ContentView(R.layout.fragment_list)
public class SelectCountryActivity extends BaseActivity {
  // 国家选择列表
  @ViewInject(android.R.id.list)
  public ListView listView;
  /**
   * Pull-up is always disabled; pull-down is turned on in initView only when selectMode is not 1.
   */
  @ViewInject(R.id.pull_to_refresh)
  public PullToRefreshLayout refreshLayout;

  // 首字母选择栏
  @ViewInject(R.id.sidebar)
  public SideBar sideBar;
  // 点中首字母时的提示
  @ViewInject(R.id.dialog)
  public TextView dialogText;

  /**
   * Made visible by handler message 0 and hidden again by message 1.
   */
  @ViewInject(R.id.network_err)
  public View networkErrorView;

  // =1 时显示区号, >=0 时可选择
  public int selectMode = 1;

  /**
   * Created in initView and shown only by the delayed handler message 10.
   */
  public ProgressDialog progressDialog = null;

  /**
   * Message codes: 0 marks a failed load (show the error view, hide the list), 1 a successful one,
   * and 10 is the delayed request to show the progress dialog. Any other code, such as 16,
   * refreshes the adapter and the side bar. The activity is reached through get(), so a message
   * that arrives after the activity is gone does nothing.
   */
  @SuppressLint("HandlerLeak")
  public WeakHandler handler = new WeakHandler<SelectCountryActivity>(this) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      SelectCountryActivity activity = get();
      if (activity == null) {
        return;
      }

      switch (msg.what) {
        case 0:
          dismissLoading(activity);
          if (getNetworkErrorView(activity) != null) {
            getNetworkErrorView(activity).setVisibility(View.VISIBLE);
          }
          if (activity.listView != null)
            activity.listView.setVisibility(View.GONE);
          break;
        case 1:
          dismissLoading(activity);
          if (getNetworkErrorView(activity) != null) {
            getNetworkErrorView(activity).setVisibility(View.GONE);
          }
          if (activity.listView!=null)
            activity.listView.setVisibility(View.VISIBLE);
          break;
        // Shows the dialog only if it is not already showing and the activity is not finishing,
        // because this message is posted 800 ms after the request starts.
        case 10:
          if (getProgressDialog(activity)!=null && !activity.isFinishing()&& !getProgressDialog(
              activity).isShowing()) {
            getProgressDialog(activity).show();
          }
          break;
        default:
          // 刷新数据
          dismissLoading(activity);
          getAdapter(activity).notifyDataSetChanged();

          activity.sideBar.setVisibility(View.VISIBLE);
          // The side bar builds its letters from the adapter's section methods, so this must run
          // after the adapter holds its new data.
          activity.sideBar.initSection(getAdapter(activity), getAdapter(activity).getCount());
          break;
      }
    }
  };

  /**
   * A section is the character code of a country's first initial, so an initial starting with 'B'
   * belongs to section 66.
   */
  public DataListAdapter<Country2> adapter = new DataListAdapter<Country2>() {
    @Override
    public int getPositionForSection(int sectionIndex) {
      // Scans the list from the top and returns the first row whose initial starts with the
      // requested character. If no row matches it returns 0, not -1, so the list goes to the top.
      dataCount = getCount();
      for (int i = 0; i < dataCount; i++) {
        Country2 se = (Country2) getItem(i);

        // charAt(0) needs every initial to be non-empty.
        char firstChar = se.getInitial().charAt(0);
        if (firstChar == sectionIndex) {
          return i;
        }
      }
      return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
      Country2 se = (Country2) getItem(position);
      char c = se.getInitial().charAt(0);
      return c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // A new row view has its child views looked up once and stored in its tag, so recycled
        // views skip the findViewById calls.
        view = inflater.inflate(R.layout.item_list_country_choose, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = (TextView) view.findViewById(R.id.tv_image_name);
        viewHolder.indexView = (TextView) view.findViewById(R.id.tv_index);
        viewHolder.numberView = (TextView) view.findViewById(R.id.tv_number);
        viewHolder.indexLayout = view.findViewById(R.id.ll_index);
        view.setTag(viewHolder);
      }

      ViewHolder vh = (ViewHolder) view.getTag();
      Country2 country2 = (Country2) getItem(position);

      // The dialing code appears only in mode 1 and only when it is non-empty. For example, code
      // "44" is shown as "+44".
      if (getSelectMode(SelectCountryActivity.this) != 1) {
        vh.numberView.setVisibility(View.GONE);
      } else {
        String realName = country2.getCountryCode();
        if (TextUtils.isEmpty(realName)) {
          vh.numberView.setVisibility(View.GONE);
        } else {
          vh.numberView.setText("+" + realName);
          vh.numberView.setVisibility(View.VISIBLE);
        }
      }

      vh.nameView.setText(country2.getCountryName());

      String cur = country2.getInitial();
      // 与前一项的首字母比较，决定是否显示分组标题
      String pre = (position - 1) >= 0 ? ((Country2) getItem(position - 1)).getInitial() : "";
      if (pre.equals(cur)) {
        // 如果相同.则不显示
        vh.indexLayout.setVisibility(View.GONE);
      } else {
        // 如果不相等，我们则显示左侧的首字母
        vh.indexLayout.setVisibility(View.VISIBLE);
        // 设置数据
        vh.indexView.setText(cur);
      }
      return view;
    }
  };

  public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int elPos, long id) {
      // Positions are shifted by the header count, so a tap on a header view gives a negative
      // value and is ignored.
      final int pos = elPos - listView.getHeaderViewsCount();

      if (pos < 0) {
        Logger.i("onItemClickErr:cPos=" + pos + ",pos=" + elPos);
        return;
      }

      final Country2 country2 = (Country2) getAdapter(SelectCountryActivity.this).getItem(pos);

      // A mode of -1 is the default when the intent lacks "en_select"; in that case a tap is only
      // logged and nothing is returned.
      if (getSelectMode(SelectCountryActivity.this) >= 0) {
        //获取详情
        String url = "https://api.app.example/countryName/query?countryId=" + country2.getId();
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
          @Override
          public void onError(Throwable throwable, boolean isOnCallback) {
            super.onError(throwable, isOnCallback);
            Intent data = new Intent();
            // "value_type" is copied back from the launching intent (0 if it is absent), so the
            // caller can tell which field the result is for.
            data.putExtra("value_type",
                getIntent() != null ? getIntent().getIntExtra("value_type", 0) : 0);
            data.putExtra("en_id", country2.getId());
            data.putExtra("en_number", country2.getCountryCode());

            String countryName = country2.getCountryName();
            data.putExtra("en_country_name", countryName);
            data.putExtra("zh_cn", countryName);
            data.putExtra("hk_cn", countryName);
            data.putExtra("en_us", countryName);

            setResult(RESULT_OK, data);
            SelectCountryActivity.this.finish();
          }

          @Override
          public void onSuccess(String result) {
            super.onSuccess(result);
            ApiResult<Country2> apiResult = gson.fromJson(result,
                new TypeToken<ApiResult<Country2>>() {
                }.getType());
            // The three localized names come from the first item of the detail response, while
            // "en_country_name" keeps the name shown in the list.
            if (apiResult != null && apiResult.isSuccess()) {
              Country2 firstItem = (Country2) apiResult.getFirstItem();
              Intent data = new Intent();
              data.putExtra("value_type",
                  getIntent() != null ? getIntent().getIntExtra("value_type", 0) : 0);
              data.putExtra("en_id", country2.getId());
              data.putExtra("en_number", country2.getCountryCode());

              data.putExtra("en_country_name", country2.getCountryName());
              data.putExtra("zh_cn", firstItem.chineseName);
              data.putExtra("hk_cn", firstItem.traditionalName);
              data.putExtra("en_us", firstItem.englishName);

              setResult(RESULT_OK, data);
              SelectCountryActivity.this.finish();
            } else {
              // If the response is not successful, the result falls back to the list name, the
              // same as the error path.
              super.onSuccessFail(apiResult);

              Intent data = new Intent();
              data.putExtra("value_type",
                  getIntent() != null ? getIntent().getIntExtra("value_type", 0) : 0);
              data.putExtra("en_id", country2.getId());
              data.putExtra("en_number", country2.getCountryCode());

              String countryName = country2.getCountryName();
              data.putExtra("en_country_name", countryName);
              data.putExtra("zh_cn", countryName);
              data.putExtra("hk_cn", countryName);
              data.putExtra("en_us", countryName);

              setResult(RESULT_OK, data);
              SelectCountryActivity.this.finish();
            }
          }
        });
      } else {
        Logger.i("onItemClick pos=" + pos + ",selectModel=" + getSelectMode(
            SelectCountryActivity.this));
      }
    }
  };

  /**
   * Sorting with this comparator is what keeps rows with the same initial next to each other,
   * which the group headers and the side bar rely on.
   */
  public Comparator<Country2> comparator = new Comparator<Country2>() {
    @Override
    public int compare(Country2 lhs, Country2 rhs) {
      return lhs.compare(rhs);
    }
  };

  /**
   * These static accessors read the fields of the given activity. The handler calls them with the
   * activity it got from its weak reference.
   */
  public static ProgressDialog getProgressDialog(SelectCountryActivity activity) {
    return activity.progressDialog;
  }

  public static void dismissLoading(SelectCountryActivity activity) {
    activity.dismissProgressDialog();
  }

  public static View getNetworkErrorView(SelectCountryActivity activity) {
    return activity.networkErrorView;
  }

  public static DataListAdapter getAdapter(SelectCountryActivity activity) {
    return activity.adapter;
  }

  public static int getSelectMode(SelectCountryActivity activity) {
    return activity.selectMode;
  }

  public static Comparator getComparator(SelectCountryActivity activity) {
    return activity.comparator;
  }

  public static WeakHandler getHandler(SelectCountryActivity activity) {
    return activity.handler;
  }

  /**
   * Retries only when the network is available; otherwise it shows the network-error toast.
   */
  @Event(R.id.reload)
  private void reload(View view) {
    if (NetworkUtils.isNetworkAvailable(this)) {
      loadCountries();
    } else {
      showToastRes(R.string.title_network_err);
    }
  }

  /**
   * Removing any pending message 10 first means a response that arrives within the 800 ms delay
   * never shows the dialog at all.
   */
  public final void dismissProgressDialog() {
    handler.removeMessages(10);
    if (progressDialog != null && !isFinishing() && progressDialog.isShowing()) {
      progressDialog.dismiss();
      Logger.e(SelectCountryActivity.class.getCanonicalName() + " progressDialog.dismiss");
    }
  }

  /**
   * Sets the toolbar title from getTitleResId and enables the up arrow. It disables both pull
   * directions, and initView may turn pull-down back on, so this must run before initView.
   */
  public final void initToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.fragment_toolbar).findViewById(R.id.toolbar);
    TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
    tv.setText(getTitleResId());
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    refreshLayout.setPullUpEnable(false);
    refreshLayout.setPullDownEnable(false);

    refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {
      // The refresh indicator is finished right away instead of waiting for the new request to
      // return.
      @Override public void onRefresh(PullToRefreshLayout pullableGridView) {
        loadCountries();
        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
      }

      @Override public void onLoadMore(PullToRefreshLayout pullableGridView) {
        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
      }
    });
  }

  public final void initView() {
    progressDialog = new ProgressDialog(this);
    // 加载表格前进行提示
    progressDialog.setMessage(getString(R.string.tip_loading));
    Intent intent = getIntent();
    if (intent != null) {
      // If the extra is missing the mode becomes -1, which turns off selection in the click
      // listener. With no intent at all the mode stays 1.
      selectMode = intent.getIntExtra("en_select", -1);
    }
    listView.setDividerHeight(0);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
    listView.setEmptyView(findViewById(android.R.id.empty));
    // 将dialogText设置到sideBar中
    sideBar.setTextView(dialogText);
    // 设置字母导航触摸监听
    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

      // 这里的code为选中的导航字母
      @Override
      public void onTouchingLetterChanged(char code) {
        // 获取首字母与所选字母相同的第一项的位置，没有则返回0
        int position = getAdapter(SelectCountryActivity.this).getPositionForSection((int) code);
        // getPositionForSection never returns -1, so a letter with no countries moves the list to
        // the top.
        if (position != -1) {
          // 设置listView选中显示的位置
          listView.setSelection(position);
        }
      }
    });
    // Brought to the front so the side bar is drawn over the list and receives its touches.
    sideBar.bringToFront();

    if (selectMode != 1) {
      refreshLayout.setPullDownEnable(true);
    } else {
      refreshLayout.setPullDownEnable(false);
    }
  }

  public void loadCountries() {
    if (handler != null) {
      // The progress dialog is shown only if the request is still running after 800 ms;
      // dismissProgressDialog cancels this message.
      handler.sendEmptyMessageDelayed(10, 800);
    }

    // Mode 2 requests "filter=open"; every other mode requests "filter=all".
    String url = String.format(selectMode == 2 ?
        "https://api.app.example/country/query?currencyId=%s&filter=open"
        : "https://api.app.example/country/query?currencyId=%s&filter=all",
        App.requireInstance().getCurrencyId());

    // Make a request.
    x.http().post(PayRequests.buildPayParams(url), new JsonCallback(SelectCountryActivity.this, url) {
      @Override
      public void onError(Throwable throwable, boolean isOnCallback) {
        // When the request fails, the cached table is used instead. The default error handling
        // runs only when the cache is empty, and a database exception is just logged.
        try {
          DbManager db = x.getDb(AppSettings.daoConfig);
          List<Country2> countries = db.findAll(Country2.class);
          if (countries == null || countries.size() < 1) {
            super.onError(throwable, isOnCallback);
          } else {
            adapter.setData(countries);
            if (getHandler(SelectCountryActivity.this) != null) {
              // Message 16 goes to the handler's default branch, which refreshes the list and the
              // side bar.
              getHandler(SelectCountryActivity.this).sendEmptyMessage(16);
            }
          }
        } catch (DbException ex) {
          Logger.logThrowable("query fail", ex);
        }
      }

      @Override
      public void onSuccess(String result) {
        super.onSuccess(result);
        ApiResult<Country2> apiResult = gson.fromJson(result,
            new TypeToken<ApiResult<Country2>>() {
            }.getType());
        if (apiResult != null && apiResult.isSuccess()) {
          // The data we need.
          final List<Country2> countries = apiResult.getResults();
          // A successful response with no result list leaves the adapter unchanged.
          if (countries == null) return;
          Collections.sort(countries, comparator);
          // Dropping the table and saving the new list run on the thread pool, away from the UI
          // thread. The adapter is given the same sorted list straight away without waiting for
          // the save.
          App.threadPool.submit(new Runnable() {
            @Override
            public void run() {
              try {
                DbManager db = x.getDb(AppSettings.daoConfig);
                // 重新整理,删除原有数据
                db.dropTable(Country2.class);
                db.save(countries);
              } catch (DbException ex) {
                Logger.logThrowable("save fail", ex);
              }
            }
          });
          adapter.setData(countries);
          if (getHandler(SelectCountryActivity.this) != null) {
            getHandler(SelectCountryActivity.this).sendEmptyMessage(16);
          }
        } else {
          super.onSuccessFail(apiResult);
        }
      }
    });
  }

  /**
   * Passing true posts message 1 (show the list, hide the error view); passing false posts message
   * 0.
   */
  @Override public void setLoadingState(boolean loadingState) {
    if (handler != null) {
      handler.sendEmptyMessage(loadingState ? 1 : 0);
    }
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    initToolbar();
    initView();
    // The request starts only after initView has set selectMode, because the URL filter depends on
    // it.
    loadCountries();
  }

  @Override
  public void onDestroy() {
    if (refreshLayout != null) {
      refreshLayout.release();
      refreshLayout = null;
    }

    // After the handler is set to null, callbacks that arrive later find getHandler null and post
    // nothing.
    handler.clear();
    handler = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = true;

    // The hint item is consumed without any action, home acts like Back, and every other item goes
    // to the superclass.
    switch (item.getItemId()) {
      case android.R.id.hint:
        break;
      case android.R.id.home:
        this.onBackPressed();
        break;
      default:
        processed = false;
        break;
    }

    // The superclass result is used only for items this switch did not handle.
    return !processed ? super.onOptionsItemSelected(item) : processed;
  }

  public int getTitleResId() {
    return R.string.choose_country;
  }

  @Override public int getPageId() {
    return 18;
  }
}
