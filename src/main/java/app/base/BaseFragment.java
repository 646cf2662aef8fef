/*
 * Base fragment that injects its layout, sets up a shared toolbar and status bar, and drives a
 * loading dialog and a switch between content and network-error views through its own Handler.
 * Data loading goes through refreshData, which debounces calls to the overridable load.
 * refreshData is triggered from initViews, onResume and onHiddenChanged. Network callbacks report
 * back via setLoadingState, which posts message 1 or 229 to the Handler, and handleLoadingMessage
 * swaps the views and hides the dialog. The Handler exists only from onCreateView to onDestroy,
 * and the dialog is created in onCreate. Navigation helpers open DetailActivity with the target
 * fragment class name, and analytics page events follow resume, pause and visibility changes.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.base.abs.BaseActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.myapp.R;

import app.common.Logger;
import app.common.NetworkUtils;

import org.xutils.HttpManager;
import org.xutils.x;

public abstract class BaseFragment extends Fragment implements PageStateListener {

    /**
     * Set by initToolbar from the toolbar's toolbar_title view; setTitle requires it.
     */
    public TextView titleView;
    public Handler handler;
    /**
     * Created in onCreate. Its max value doubles as a marker: 100 for a delayed show, or a masked
     * timestamp for an immediate show, which hideLoading reads back.
     */
    public ProgressDialog progressDialog;
    public Gson gson;
    public View networkErrView;
    public View contentView;
    /**
     * Page id for analytics; while it is null, trackPageView does nothing. onCreate sets it from
     * getStatsIdRes or the en_statistics_id argument.
     */
    public String statisticsId;
    public NestedScrollView scrollView;
    /**
     * Fragment arguments, or the saved state when there are none; read for the title, beta and
     * statistics options.
     */
    public Bundle arguments;
    /**
     * Set in onCreateView so that onViewCreated does not inject views a second time.
     */
    public boolean attached = false;
    /**
     * From en_hide_title; when true, initToolbar hides the whole toolbar container and installs no
     * action bar.
     */
    public boolean hideTitle = false;
    public boolean statisticsEnabled = true;
    /**
     * Attached to the network error view by initViews; it reloads only when connected and
     * otherwise shows a toast.
     */
    public View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isConnected(getContext()))
                refreshData();
            else
                showToast(R.string.title_network_err);
        }
    };

    /**
     * uptimeMillis of the last load started by refreshData; the initial -1 and the 0 set by
     * resetLoadTime let the next refresh load once uptime exceeds 500 ms.
     */
    public long lastLoadTime = -1L;

    /**
     * The base version only schedules the delayed loading indicator; refreshData passes the shared
     * xUtils HttpManager here.
     */
    public void load(HttpManager httpManager) {
        showLoadingDelayed();
    }

    public void refreshData() {
        // Debounce: a load runs only when more than 500 ms of uptime has passed since the last
        // one. For example, with last=1000, now=1300 is skipped and now=1600 loads. This keeps
        // initViews and onResume, which both refresh on first display, from loading twice.
        final long now = SystemClock.uptimeMillis();
        if (Math.abs(now - lastLoadTime) > 500) {
            lastLoadTime = now;
            this.load(x.http());
        }
    }

    /**
     * 延迟加载完毕
     *
     * @param manager
     */
    public void onLoadComplete(HttpManager manager) {

    }

    /**
     * track page statistics
     *
     * @param visible true if Fragment is visible to user, false while hidden.
     */
    public void trackPageView(boolean visible, boolean nested) {
        // No analytics event when tracking is disabled or no statistics id was set.
        if (!statisticsEnabled || statisticsId == null) {
            return;
        }
        // true starts page timing for statisticsId and false ends it; onResume, onPause and
        // setUserVisibleHint pair the calls.
        if (visible) {
            MobclickAgent.onPageStart(statisticsId);
        } else {
            MobclickAgent.onPageEnd(statisticsId);
        }
    }

    /**
     * 但请求结果准备就绪时调用这个隐藏加载控件
     */
    public void hideLoading() {
        // Drops a pending delayed show (226), so a result arriving within 200 ms never flashes the
        // dialog.
        if (handler != null)
            handler.removeMessages(226);
        if (progressDialog.isShowing()) {
            final int max = progressDialog.getMax();
            // A max of 100 or less marks a delayed show, since 226 and 227 set it to 100, so the
            // dialog is dismissed at once.
            if (max <= 100) {
                progressDialog.dismiss();
            } else {
                // Otherwise max holds the low 15 bits of the show time, and delay = 500 - |now -
                // max| keeps an immediately shown dialog up for about 500 ms. For example,
                // max=10000 and now=10200 give 300, so message 0 returns after 300 ms. It reaches
                // the default branch, which calls hideLoading again with delay 0 and dismisses.
                // The mask wraps every 32768 ms.
                final int now = (int) (System.currentTimeMillis() & 0x7fffL);
                int delay = Math.min(now, max) + 500 - Math.max(now, max);
                if (delay <= 10) {
                    progressDialog.dismiss();
                } else {
                    handler.sendEmptyMessageDelayed(0, delay);
                }
            }
        }

    }

    /**
     * 调用摸个方法以后200ms后显示loading画面
     */
    public void showLoadingDelayed() {
        // Message 226 shows the dialog after 200 ms unless hideLoading removes it first; nothing
        // is posted before onCreateView or after onDestroy.
        if (handler != null)
            handler.sendEmptyMessageDelayed(226, 200L);
    }

    /**
     * 立即显示加载界面
     */
    public void showLoading() {
        // Message 225 shows the dialog now and records the show time for the 500 ms minimum in
        // hideLoading.
        if (handler != null)
            handler.sendEmptyMessage(225);
    }

    /**
     * @return true 跳过菊花加载控件
     */
    public boolean isLoadingSuppressed() {
        // Overridable; returning true stops messages 225, 226 and 227 from showing the dialog.
        return false;
    }

    /**
     * Lets the next refreshData load regardless of the 500 ms debounce.
     */
    public void resetLoadTime() {
        lastLoadTime = 0L;
    }

    public void setTitle(String title) {
        // Precondition: initToolbar found a toolbar_title view. A null title is shown as empty
        // text.
        if (titleView == null)
            throw new RuntimeException("toolbar.title Not yet initialized");
        titleView.setText(title == null ? "" : title);
    }

    /**
     * 在状态栏后面绘制背景Drawable
     *
     * @param root     需要绘制的对象
     * @param drawable 需要绘制的背景Drawable
     */
    public final void setStatusBarDrawable(View root, Drawable drawable) {
        // No-op when detached, when root is null, or when the layout has no status_bar view. The
        // strip is resized to the App.modeFlag height before the drawable is applied.
        if (getContext() == null || root == null) return;
        View statusBar = root.findViewById(R.id.status_bar);
        if (statusBar != null) {
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = App.modeFlag;
            statusBar.setLayoutParams(lp);
            statusBar.setMinimumHeight(App.modeFlag);
            statusBar.setBackground(drawable);
            statusBar.invalidate();
        }
    }

    /**
     * Same sizing rules as setStatusBarDrawable, but with a color resource as the background.
     */
    public void setStatusBarColor(View root, @ColorRes int colorResId) {
        if (getContext() == null || root == null) return;
        View statusBar = root.findViewById(R.id.status_bar);
        if (statusBar != null) {
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = App.modeFlag;
            statusBar.setLayoutParams(lp);
            statusBar.setMinimumHeight(App.modeFlag);
            statusBar.setBackgroundResource(colorResId);
            statusBar.invalidate();
        }
    }

    public void showKeyboard(View view) {
        // The host must be a BaseActivity, or the cast throws ClassCastException.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.showIMM(view);
    }

    public void showToast(@StringRes int resId) {
        final Context context = getContext();
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String text) {
        // Empty or null text shows nothing; both overloads do nothing when detached.
        if (TextUtils.isEmpty(text)) return;
        final Context context = getContext();
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void startDetail(Class<?> clazz, @Nullable Bundle data) {
        startDetail(clazz, data, false);
    }

    public void startDetail(Class<?> clazz, @Nullable Bundle data, boolean supportTop) {
        if (clazz == null)
            return;
        // Every target opens in DetailActivity, which receives the fragment class name under
        // fragment_dst.
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        if (data != null) {
            intent.putExtras(data);
        }
        // setFlags replaces any existing flags rather than adding to them.
        if (supportTop)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Put after the extras, so a fragment_dst key in data cannot change the target.
        intent.putExtra("fragment_dst", clazz.getName());
        startActivity(intent);
    }

    /**
     * 开启新Activity并返回结果
     *
     * @param clazz       DetailActivity将加载的Fragment类
     * @param requestCode 请求码
     * @param data        intent extras ; "value_type" also supported;
     */
    public void startDetailForResult(Class<?> clazz, int requestCode, @Nullable Bundle data) {
        startDetailForResult(clazz, requestCode, data, false);
    }

    /**
     * 开启新Activity并返回结果
     *
     * @param clazz       DetailActivity将加载的Fragment类
     * @param requestCode 请求码
     * @param data        intent extras ; "value_type" also supported;
     * @param up          是否使用向上启动
     */
    public void startDetailForResult(Class<?> clazz, int requestCode, @Nullable Bundle data, boolean up) {
        if (clazz == null)
            return;
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        // Put before the extras, so a value_type in data replaces the request code, as the javadoc
        // allows.
        intent.putExtra("value_type", requestCode);//放入请求码
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra("fragment_dst", clazz.getName());
        startActivityForResult(intent, requestCode);
        // The vertical transition is applied right after startActivityForResult, because
        // overridePendingTransition must follow the start call.
        if (up) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.overridePendingTransition(R.anim.down_enter, R.anim.down_pop_exit);
        }
    }

    @Override
    public void setLoadingState(final boolean state) {
        // true posts 1 (hide loading, show content) and false posts 229 (hide loading, show
        // network error); the call is ignored once the Handler is gone.
        if (handler != null)
            handler.sendEmptyMessage(state ? 1 : 229);
    }

    @Override
    public void onLoginExpired() {
        App.requireInstance().requireLogin(this, hashCode());
    }

    /**
     * 查找或者添加Fragment
     *
     * @param transaction 事务
     * @param tClass      fragment类
     * @return fragment 实例
     */
    public BaseFragment findOrAddFragment(FragmentTransaction transaction, Class<? extends BaseFragment> tClass) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;
        // Looked up by canonical class name in the activity's manager, the same tag used when
        // adding, so an existing instance of the class is reused.
        BaseFragment target = (BaseFragment) activity.getSupportFragmentManager().findFragmentByTag(tClass.getCanonicalName());
        if (target == null) {
            // The class needs a public no-argument constructor for Fragment.instantiate. The new
            // fragment is only added to the given transaction, which the caller must commit.
            target = (BaseFragment) Fragment.instantiate(getContext(), tClass.getName());
            transaction.add(R.id.content_root, target, tClass.getCanonicalName());
        }
        return target;
    }

    public FragmentTransaction newTransaction() {
        // 227 falls into the default horizontal animations in createTransaction.
        return createTransaction(227);
    }

    public FragmentTransaction createTransaction(int action) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // 228 uses the vertical enter/exit pair with no pop animations; any other action gets the
        // four-part horizontal set for push and pop. Returns null when detached, and the caller
        // commits.
        if (action == 228) {
            ft.setCustomAnimations(R.anim.down_enter, R.anim.down_pop_exit);
        } else {
            ft.setCustomAnimations(R.anim.right_in, R.anim.left_out_25,
                    R.anim.left_in_25, R.anim.right_out);
        }
        return ft;
    }

    public void exitActivity() {
        // Only hides the keyboard; the host must be a BaseActivity.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
            activity.hideKeyboard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Overridable. Only a positive value becomes the statistics id in onCreate, so the default -2
     * leaves it unset.
     */
    public int getStatsIdRes() {
        return -2;
    }

    public int getTitleRes() {
        return R.string.app_name;
    }

    /**
     * Called from onCreateView after initViews, so views and the first refresh are already set up.
     */
    public void initData() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        int layoutId = this.getStatsIdRes();
        if (layoutId > 0) {
            statisticsId = String.valueOf(layoutId);
        }
        gson = App.requireInstance().getGson();
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        // Falls back to the saved state, so the title and statistics options can still be read
        // when no arguments were set.
        if (arguments == null && savedInstanceState != null) {
            arguments = savedInstanceState;
        }
        if (arguments != null) {
            // The argument overrides the resource-based id, and any resulting id is reported as a
            // statistics event.
            statisticsId = arguments.getString("en_statistics_id", statisticsId);
            if (statisticsId != null) {
                App.reportEvent(getContext(), "statistics", statisticsId);
            }
            hideTitle = this.arguments.getBoolean("en_hide_title", hideTitle);
        }
        // Needs a context, so it is built here while attached; the same dialog is reused for every
        // show.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.tip_loading));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here rather than in onCreate, so loading calls made before the view exists are
        // dropped by the null checks. Messages run on the creating thread's Looper and all go to
        // handleLoadingMessage.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleLoadingMessage(msg);
            }
        };
        attached = true;
        // xUtils inflates the layout declared for this class and injects annotated fields.
        // Toolbar, views and data are then set up in that order, and a null view throws.
        View view = x.view().inject(this, inflater, container);
        if (view != null) {
            initToolbar(view);
            initViews(view);
            initData();
            return view;
        }
        throw new RuntimeException("Can't Found RootView :ViewInject Fail:" + " viewStaticsId=" + statisticsId);
    }

    @Override
    public void onDestroy() {
        // Clears pending show, state and delayed-hide messages so none run after destroy. Nulling
        // the handler makes later show and state calls no-ops.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {// invisible --> visibility
            // Becoming visible again reloads, subject to the 500 ms debounce.
            refreshData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        // The home (up) button acts as back and is always reported as handled.
        if (resId == android.R.id.home) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends page timing when the fragment is user-visible, pairing with the start in onResume.
        if (getUserVisibleHint()) {
            trackPageView(false, false);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        // Only a user-visible, non-hidden fragment counts a page view, reloads and resets the up
        // arrow on the activity's action bar.
        if (getUserVisibleHint() && !this.isHidden()) {
            trackPageView(true, false);
            refreshData();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity == null) return;
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(isActionBarEnabled());
                bar.invalidateOptionsMenu();
            } else {
                Logger.e("ActionBar NotFound" + getClass().getCanonicalName());
            }
        }
        super.onResume();
    }

    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // attached is true once this class's onCreateView has run, so injection here only happens
        // for a view created elsewhere.
        if (!attached) {
            View root = getView();
            x.view().inject(this, root);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a resumed fragment reports here; before that, onResume and onPause handle tracking.
        if (isResumed())
            trackPageView(isVisibleToUser, true);
    }

    public final void initToolbar(View root) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;
        activity.invalidateOptionsMenu();
        View fragmentBar = root.findViewById(R.id.fragment_toolbar);
        boolean supportActionBar = isActionBarEnabled();
        // Layouts without fragment_toolbar keep the activity's own bar untouched.
        if (fragmentBar == null) return;
        Toolbar bar = (Toolbar) fragmentBar.findViewById(R.id.toolbar);
        if (bar != null) {
            // The status bar strip gets the toolbar's background drawable.
            setStatusBarDrawable(root, bar.getBackground());
            titleView = (TextView) bar.findViewById(R.id.toolbar_title);
            // Hiding returns before setSupportActionBar and setHasOptionsMenu, so this fragment
            // installs no toolbar and no menu.
            if (hideTitle) {
                fragmentBar.setVisibility(View.GONE);
                return;
            }
            if (titleView != null) {
                if (arguments != null) {
                    // en_title overrides getTitleRes, and en_beta appends the beta string to
                    // whichever title was chosen.
                    String title = arguments.getString("en_title", getString(getTitleRes()));
                    if (arguments.getBoolean("en_beta", false)) {
                        title += getString(R.string.beta);
                    }
                    setTitle(title);
                } else {
                    titleView.setText(getTitleRes());
                }
            }
            activity.setSupportActionBar(bar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                // The built-in title is turned off because toolbar_title shows it instead.
                actionbar.setDisplayShowTitleEnabled(false);
                actionbar.setDisplayHomeAsUpEnabled(supportActionBar);
            }
            setHasOptionsMenu(true);
        } else {
            Logger.i("fragment toolbar is not find");
        }
    }

    public void initViews(View root) {

        // These views are optional; missing ids stay null and are skipped in handleLoadingMessage.
        networkErrView = root.findViewById(R.id.network_err);
        if (networkErrView != null) {
            networkErrView.setOnClickListener(retryListener);
        }

        contentView = root.findViewById(R.id.content);
        scrollView = (NestedScrollView) root.findViewById(R.id.scrollView);
        if (scrollView != null)
            scrollView.setVerticalScrollBarEnabled(App.stateFlag < 0);

        // First load for a new view; a refresh from onResume within 500 ms is then skipped.
        refreshData();
    }

    /**
     * Always returns false after hiding the keyboard.
     */
    public boolean onBackPressed() {
        exitActivity();
        return false;
    }

    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            // 1: result ready, so the error view is hidden and the content is shown on top.
            case 1:
                hideLoading();
                if (networkErrView != null) {
                    networkErrView.setVisibility(View.GONE);
                }
                if (contentView != null) {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.bringToFront();
                }
                break;
            // 229: failure, so the network error view is shown on top and the content is hidden.
            case 229:
                hideLoading();
                if (networkErrView != null) {
                    networkErrView.setVisibility(View.VISIBLE);
                    networkErrView.bringToFront();
                }
                if (contentView != null) {
                    contentView.setVisibility(View.GONE);
                }
                break;
            // 225: immediate show; max stores the low 15 bits of the show time for hideLoading.
            case 225:
                if (isVisible() && !progressDialog.isShowing()) {
                    if (!isLoadingSuppressed()) {
                        final int now = (int) (System.currentTimeMillis() & 0x7fffL);
                        progressDialog.setMax(now);
                        progressDialog.show();
                    }
                }
                break;
            // 226 and 227: delayed show; a max of 100 tells hideLoading to dismiss at once. Both
            // show cases skip when the fragment is not visible, the dialog is already showing, or
            // loading is suppressed.
            case 226:
            case 227:
                if (isVisible() && !progressDialog.isShowing()) {
                    if (!isLoadingSuppressed()) {
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                }
                break;
            // Any other code, including the 0 posted by hideLoading, retries the hide.
            default:
                this.hideLoading();
                break;
        }
    }

    @Override
    public void onActivityResult(int currentValueType, int resultCode, @Nullable Intent intent) {
    }
}
