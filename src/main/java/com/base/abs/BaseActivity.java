/*
 * A shared base activity that, in onCreate, applies the app language, runs xUtils view injection
 * and sets up the status bar, each only when its bit is set in featureFlags. When pageName is set,
 * it reports page start and end to MobclickAgent in onResume and onPause. Back presses, including
 * the toolbar home button, go first to the first BaseFragment attached to the activity.
 * App.language selects the locale, and App.modeFlag caches the status bar height that
 * setupStatusBar applies. The class also offers helpers for the soft keyboard and for short
 * toasts.
 */
package com.base.abs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.base.BaseFragment;
import app.base.PageStateListener;

import app.common.Logger;

import org.xutils.x;

/**
 * app基础 Activity 自带一个返回键
 */
public abstract class BaseActivity extends AppCompatActivity implements PageStateListener{
	/**
	 *  装饰功能开关，置位申明：
	 * 	0: 无
	 * 	1: applyLocale
	 *  2: xUtils 注入
	 *  4: 状态栏高度使用
	 */
	public int featureFlags = 0b01111; //默认全部开启
	/**
	 * Subclasses return a positive id to turn on page tracking, and onCreate stores it as its
	 * decimal string, so 12 becomes "12". The default of -1 leaves pageName null, and onPause and
	 * onResume then skip tracking.
	 */
	public int getPageId() { // 大于0 则进入 页面统计方式
		return -1;
	}
	@Override
	public void onLoginExpired() {}
	@Override
	public void setLoadingState(boolean active){

	}
	public Gson gson;
	public String pageName ;
	public boolean pageTrackingEnabled = true;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		int pid = getPageId();
		if(pid>0) pageName = String.valueOf(pid);
		gson = App.requireInstance().getGson();
		// The locale is applied before super.onCreate, so the updated configuration is already in
		// place when the base activity is created.
		if ((featureFlags & 0b01) != 0) applyLocale();
		super.onCreate(savedInstanceState);
		// With the default 0b01111, bits 1, 2 and 4 are all set. A value of 0b01101 clears bit 2,
		// which skips only the injection.
		if ((featureFlags & 0b010) != 0) x.view().inject(this);
		if ((featureFlags & 0b0100) != 0) {
			// App.modeFlag caches the status bar height in pixels across activities, with 0
			// meaning not yet read. If the system dimen is missing, it stays 0 and the lookup runs
			// again on the next creation.
			if (App.modeFlag == 0) {
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) App.modeFlag = getResources().getDimensionPixelSize(resourceId);
			}
			setupStatusBar();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	/**
	 * Holds its target only through a weak reference, so pending messages do not keep the target
	 * reachable. get() returns null once the target is collected, and handlers must check for
	 * that.
	 */
	public static class WeakHandler<T> extends Handler {
		public WeakReference<T> ref;
		public WeakHandler(T t){
			this.ref = new WeakReference<>(t);
		}
		/**
		 * Passing a null token removes every queued callback and message. After the reference is
		 * cleared, get() returns null.
		 */
		public void clear(){
			removeCallbacksAndMessages(null);
			ref.clear();
		}
		public T get(){
			return ref.get();
		}
	}
	/**
	 * 界面返回键等功能
	 * @param item 菜单项
	 * @return 是否已处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The toolbar home/up button behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	//重写返回键
	@Override
	public void onBackPressed()
	{
		// Only the first BaseFragment found is asked, and later ones are never consulted even if
		// it returns false. A null fragment list counts as empty.
		final FragmentManager fm = getSupportFragmentManager();
		final List<Fragment> fs = fm.getFragments();
		int cnt = fs == null ? 0 : fs.size(), i = 0;
		BaseFragment bf = null;
		for (; i < cnt; ++i) {
			if ((fs.get(i)) instanceof BaseFragment) {
				bf = (BaseFragment) fs.get(i);
				break;
			}
		}
		boolean press = false;
		if (bf != null) {
			press = bf.onBackPressed();
			Logger.e("onBack:" + bf.getClass().getCanonicalName() + ".press=" + press);
		}
		// A true result from the fragment's onBackPressed consumes the event. The default is also skipped while
		// already finishing.
		if (!press && !isFinishing()) super.onBackPressed();
	}

	@Override
	public void recreate() {
		super.recreate();
	}
	/**
	 * 设置语言
	 */
	public void applyLocale(){
		final Configuration cfg;
		final Locale own;
		final Resources res;
		final DisplayMetrics dm;
		res = getResources();
		cfg = res.getConfiguration();
		dm = res.getDisplayMetrics();
		// Any other value, unknown codes included, falls back to simplified Chinese.
		switch (App.language) {
			case "hk_cn": own=Locale.TRADITIONAL_CHINESE; break;
			case "en_us": own=Locale.ENGLISH; break;
			default: own=Locale.SIMPLIFIED_CHINESE; break;
		}
		// Changes the activity's resources configuration in place and pushes it back together with
		// the current display metrics.
		cfg.locale = own;
		res.updateConfiguration(cfg, dm);
	}
	public void hideIMM(View v){
		final InputMethodManager imm;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!imm.isActive())  return ;
		if (v != null)
			imm.hideSoftInputFromWindow(
					v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}public void showIMM(View v){
		final InputMethodManager imm;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (v != null) imm.showSoftInput(v, 0);
	}
	/**
	 * Unlike hideIMM, this targets the currently focused view, and nothing is hidden when no view
	 * has focus.
	 */
	public void hideKeyboard(){
		final InputMethodManager imm;
		final View v;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!imm.isActive())  return ;
		v = getCurrentFocus();
		if (v != null) imm.hideSoftInputFromWindow(
				v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	@Override
	public void onPause() {
		super.onPause();
		// pageTrackingEnabled lets a subclass turn off tracking without clearing pageName. The end
		// here pairs with the start in onResume.
		if(pageTrackingEnabled && pageName != null) MobclickAgent.onPageEnd(pageName);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(pageTrackingEnabled && pageName != null) MobclickAgent.onPageStart(pageName);
	}
	public void setupStatusBar() {
		Window window = getWindow();
		// Clearing the translucent flag and adding the fullscreen layout flags lets content draw
		// under the status bar, which is then painted with colorStatus.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		View decorView = window.getDecorView();
		int visibility = decorView.getSystemUiVisibility();
		//添加状态栏样式标记
		visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		// The light status bar flag, which gives dark icons, applies only from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			visibility = visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		decorView.setSystemUiVisibility(visibility);
		//状态栏需要颜色
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.colorStatus));
		// When the current layout has a view with id status_bar, it is sized to the cached height
		// so the content below it starts under the bar. Otherwise this step is skipped.
		View statusHeight = findViewById(R.id.status_bar);
		if (null != statusHeight) {
			ViewGroup.LayoutParams lp = statusHeight.getLayoutParams();
			lp.height = App.modeFlag;
			statusHeight.setLayoutParams(lp);
			statusHeight.setMinimumHeight(App.modeFlag);
			statusHeight.invalidate();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
	}
	/**
	 * 显示短时信息
	 * @param res 字符串资源ID
	 */
	public void showToastRes(@StringRes int res) {
		Context ctx = getApplicationContext();
		if (ctx != null) Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 显示短时信息
	 * @param res 文本
	 */
	public void showToast(String res) {
		// Null or empty text shows nothing.
		if (TextUtils.isEmpty(res)) return;
		Context ctx = getApplicationContext();
        if (ctx != null) Toast.makeText(ctx, res, Toast.LENGTH_SHORT).show();
	}


}
