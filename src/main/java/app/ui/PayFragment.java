/*
 * Hosts a payment web page in a WebView and connects it to native payment and navigation.
 * initViews builds the WebView, exposes this fragment to page script as yyb_android and loads the
 * start URL through restoreFromArguments and loadUrlWithCookie, which seeds cookies that
 * saveCookies stored per host after earlier page loads. shouldOverrideUrlLoading offers each URL
 * to the Alipay PayTask interceptor first, then loads web schemes in place or hands other schemes
 * to an external app. Page callbacks run on the WebView's JavaScript bridge thread, so most of
 * them post messages that handleLoadingMessage handles on the UI thread. WeChat results come back
 * through a local broadcast receiver that is registered only after a pay request is sent.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.base.widget.PayPassView;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.HttpManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.CipherUtils;
import app.common.Logger;
import app.common.PasswordHasher;
import app.dialog.PayPassDialog;
import app.model.ApiResult;
import app.model.SimCommand;
import app.model.SimRecord;
import app.page.EbPackageListFragment;
import app.util.AppSettings;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.dialog.MessageDialog;
import app.dialog.Dialog2;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelpay.PayReq;

@SuppressLint("SetJavaScriptEnabled")
@ContentView(R.layout.h5)
public class PayFragment extends BaseFragment {

    /**
     * Created in initViews and set to null by onDestroyView and by two handler cases, so most uses
     * check it for null first.
     */
    public WebView webView;
    /**
     * When non-null, the back key only dismisses it and clears the field.
     */
    public Dialog2 dialog;
    /**
     * Created in initViews; while it is null, every URL skips the Alipay interceptor.
     */
    public PayTask payTask;
    /**
     * Page URL at the previous back press that went back; onBackPressed compares it to detect
     * landing on the same page twice.
     */
    public String lastUrl;
    /**
     * 当前页面域名
     */
    public String host;

    /**
     * Read from en_id; used for the fallback WeChat result URL, the saved SimCommand and the
     * orderCode passed to jump targets.
     */
    public String orderId;

    /**
     * Page to open after a WeChat success; cleared once used, so a later success falls back to the
     * wxToSuccess URL built from orderId.
     */
    public String resultUrl;

    /**
     * Set once an external app is started; while true, shouldOverrideUrlLoading swallows every
     * navigation until onResume resets it.
     */
    public boolean jumped = false;


    /**
     * Loads the URL Alipay returns, or steps back in history when it is empty; the work is moved
     * to the UI thread because the WebView may only be touched there, and the result is dropped
     * when the fragment has no activity.
     */
    public H5PayCallback payCallback = new H5PayCallback() {
        @Override
        public void onPayResult(final H5PayResultModel result) {
            String url = result.getReturnUrl();
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            if (!TextUtils.isEmpty(url)) {
                                loadUrlWithCookie(webView, url);
                            } else if (webView.canGoBack()) {
                                webView.goBack();
                            }
                        }
                    }
                });
            }
        }
    };


    @Override
    public int getStatsIdRes() {
        return 133;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_pay;
    }

    @Override
    public boolean onBackPressed() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            return true;
        }
        if (webView != null) {
            String current = webView.getUrl();
            // Pages on api.shop.example are excluded, so back leaves the web flow there instead of
            // walking its history.
            if (!TextUtils.isEmpty(current) && !current.startsWith("https://api.shop.example") && webView.canGoBack()) {
                // Example: going back from B lands on A and stores lastUrl = B; if the page at
                // back time is still B, the back did not move, so the start URL en_url is reloaded
                // and lastUrl is cleared.
                if (TextUtils.equals(lastUrl, current)) {
                    String url = arguments.getString("en_url");
                    if (!TextUtils.isEmpty(url)) {
                        if (!url.contains("://")) {
                            url = "http://" + url;
                        }
                        if (webView != null) {
                            loadUrlWithCookie(webView, url);
                        }
                    }
                    lastUrl = null;
                } else {
                    webView.goBack();
                    lastUrl = current;
                }

                return true;
            }
        }
        // With en_jump set, back goes to the main screen or to the fragment class named by
        // fragment_src; the key counts as handled even when that class cannot be found.
        if (arguments != null && arguments.getBoolean("en_jump", false)) {
            String tag = arguments.getString("fragment_src");
            if (TextUtils.isEmpty(tag)) {
                App.requireInstance().goMain(this, 0);
            } else {
                try {
                    startDetail(Class.forName(tag), null, true);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Saves cookies after every finished page so loadUrlWithCookie can restore them for
            // the same host later, then sends message 0, which only the base handleLoadingMessage
            // acts on.
            saveCookies(url);
            handler.sendEmptyMessage(0);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return false;
            }

            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            // an external app has already been opened
            if (jumped) {
                return true;
            }
            boolean b;
            if (payTask == null) {
                b = true;
            } else {
                // The interceptor returns true when Alipay takes over the URL; b is then false,
                // override stays false, and the result arrives later through payCallback.
                b = !payTask.payInterceptorWithUrl(url, true, payCallback);
            }
            boolean override = false;
            if (b) {
                // Scheme comparison is case-insensitive; web schemes are reloaded through
                // loadUrlWithCookie so saved cookies are seeded, and if no app accepts another
                // scheme, false lets the WebView try it.
                switch (scheme.toUpperCase()) {
                    case "HTTP":
                    case "HTTPS":
                    case "FTP":
                        loadUrlWithCookie(view, url);
                        override = true;
                        break;

                    default:
                        override = openExternalApp(url);
                        break;
                }
            }
            return override;
        }
    };

    /**
     * Accepts either the fragment arguments or a saved-state bundle; a null bundle changes
     * nothing, and without a WebView orderId and resultUrl are still set but no page is loaded.
     */
    public final void restoreFromArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("en_id");
            String url = savedInstanceState.getString("en_url");
            if (!TextUtils.isEmpty(url)) {
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                if (webView != null) {
                    loadUrlWithCookie(webView, url);
                }
            }
            resultUrl = savedInstanceState.getString("en_url_result", null);
            if (!TextUtils.isEmpty(resultUrl) && !resultUrl.contains("://")) {
                resultUrl = "http://" + resultUrl;
            }
        }
    }

    /**
     * Updates host, and when CookieManager has no cookie for the URL, restores the string
     * saveCookies stored under that host by splitting it on ';' and setting each pair; a URL that
     * java.net.URL cannot parse is not loaded at all.
     */
    public final void loadUrlWithCookie(@NonNull WebView webView, String url) {
        try {
            host = new URL(url).getHost();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookie = cookieManager.getCookie(url);
            if (TextUtils.isEmpty(cookie)) {
                cookie = AppSettings.getString(host, "");
                for (String pair : cookie.split(";")) {
                    cookieManager.setCookie(host, pair.trim());
                }
            }

            webView.loadUrl(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the url in an external app if one can handle it.
     *
     * @param url the url to open
     * @return true if an app was started
     */
    public final boolean openExternalApp(String url) {

        Intent intent;
        try {
            // Parses intent: URIs with their extras and package; any string that fails to parse
            // becomes a plain ACTION_VIEW of the URL.
            intent = Intent.parseUri(url,
                    Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ignored) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // the page may name the target app, but not a component inside it
        intent.setComponent(null);
        intent.setSelector(null);

        PackageManager manager = App.requireInstance().getPackageManager();
        // The app is started only when some activity resolves the intent, so an unhandled scheme
        // returns false instead of making startActivity throw.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0x10000);
        if (infos != null && infos.size() > 0) {
            Logger.e(":" + infos.get(0).activityInfo.name);
            startActivity(intent);
            // Blocks further page navigation until onResume, when the user returns from the other
            // app.
            jumped = true;
            return true;
        }
        return false;
    }


    /**
     * Stores the full cookie string for the URL under its host, replacing what was saved before;
     * an empty cookie or a URL without a host leaves the stored value as is.
     */
    public final void saveCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        String urlHost = Uri.parse(url).getHost();
        if (!TextUtils.isEmpty(cookie) && urlHost != null) {
            AppSettings.putString(urlHost, cookie);
        }
    }


    /**
     * Unregisters itself on the first result, so each sent WeChat request gets exactly one
     * callback; a missing extra reads as -3 and lands in the default branch.
     */
    public BroadcastReceiver wechatResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent result) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(this);
            int err = result.getIntExtra("wechat_pay_result", -3);
            Logger.e("on wechat Receiver:" + err);

            switch (err) {
                case 0:
                    if (TextUtils.isEmpty(resultUrl)) {
                        resultUrl = "https://api.shop.example/pay/wxToSuccess?orderCode=" + orderId;
                    }
                    if (webView != null) {
                        loadUrlWithCookie(webView, resultUrl);
                    } else {
                        if (arguments != null) {
                            arguments.putString("en_url", resultUrl);
                        }
                    }
                    resultUrl = null;
                    break;
                case -1:
                    Logger.e("Pay Cancel");
                    break;

                case -2:
                    Logger.e("Pay Fail");
                    break;

                default:
                    Logger.i("Pay unknow err:" + result);
                    break;
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.reload();
        }
        if (orderId == null) {
            restoreFromArguments(arguments);
        }

    }

    @Override
    public void onDestroy() {
        Logger.e("WebView.onDestroy");
        // Covers requests whose result never arrived, since the receiver only removes itself on
        // receipt.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(wechatResultReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Returning from an external app allows navigation again.
        jumped = false;
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these four argument keys are copied into the saved state; en_url_result is not
        // among them.
        outState.putBoolean("en_jump", arguments.getBoolean("en_jump"));
        outState.putString("en_url", arguments.getString("en_url"));
        outState.putString("en_title", arguments.getString("en_title"));
        outState.putString("en_id", arguments.getString("en_id"));
        super.onSaveInstanceState(outState);
    }


    /*---------------JavaScriptInterface----------------*/
    @JavascriptInterface
    public void btnJump(String status, char useNumber) {
        Message msg = handler.obtainMessage(H_JUMP);
        switch (status) {
            case "write":
                msg.arg1 = Arg_UsePhone;
                break;
            case "unconfirmed":
                msg.arg1 = Arg_Status;
                break;
            default:
                msg.arg1 = 0;
                break;
        }
        msg.arg2 = useNumber == 'y' ? Arg_UseNumber : 0;
        msg.sendToTarget();
    }

    /**
     * Status callback from the page: write or complete.
     */
    @JavascriptInterface
    public void onStatus(String status) {
        // "complete" triggers NumberSyncManager.fetchUsedPage and "write" saves a SimCommand for
        // the current orderId; any other status is ignored.
        switch (status) {
            case "complete":
                NumberSyncManager.fetchUsedPage();
                break;
            case "write":
                try {
                    DbManager dbManager = x.getDb(AppSettings.daoConfig);
                    dbManager.saveOrUpdate(new SimCommand(orderId));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.exception("onSaveFail", e);
                }
                break;
        }
    }


    @JavascriptInterface
    public void onSuccess(final String status, final String phone) {
        Message msg = handler.obtainMessage(H_SUCCESS);
        // 0x0F marks a "fail" status for the H_SUCCESS case, which then shows the waiting dialog.
        msg.arg1 = TextUtils.equals(status, "fail") ? 0x0F : 0;
        msg.sendToTarget();
        // Phones of three characters or fewer are not stored; otherwise the delete-then-save on
        // App.threadPool keeps one SimRecord per phone and keeps database work off the bridge
        // thread.
        if (phone != null && phone.length() > 3) {
            App.threadPool.submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        DbManager dbManager = x.getDb(AppSettings.daoConfig);
                        dbManager.delete(SimRecord.class, WhereBuilder.b("phone", "=", phone));
                        dbManager.save(new SimRecord(phone));
                    } catch (DbException e) {
                        Logger.exception("delete phone number fail", e);
                    }

                }
            });
        }
    }

    @JavascriptInterface
    public void setPwd(String hasPas) {
        // "y" (any case) closes this screen and opens WalletPasswordFragment; any other value
        // opens it for result with request 1, so onActivityResult reloads the page afterwards.
        if ("y".equalsIgnoreCase(hasPas)) {
            getActivity().finish();
            startDetail(WalletPasswordFragment.class, null);
        } else {
            startDetailForResult(WalletPasswordFragment.class, 1, null);
        }
    }

    @JavascriptInterface
    public void toTrusteeshipPackage() {
        // RESULT_OK is set before finishing so the calling activity sees success.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        startDetail(EbPackageListFragment.class, null);
    }

    @JavascriptInterface
    public void toHireHome() {
        getActivity().finish();
        startDetail(HireHomeFragment.class, null, true);
    }

    @JavascriptInterface
    public void toWallet() {
        getActivity().finish();
        startDetail(WalletHomeFragment.class, null, true);
    }

    @JavascriptInterface
    public void toIndex() {
        handler.sendEmptyMessage(H_ToIndex);
    }

    @JavascriptInterface
    public void walletpay(final String orderCode) {

        final PayPassDialog dialog = new PayPassDialog(getActivity());
        dialog.getPayView().setPayClickListener(new PayPassView.OnPayClickListener() {
            @Override
            public void onPassFinish(String passContent) {
                String pwd = PasswordHasher.hash(passContent);
                String params = String.format("orderCode=%s#pwd=%s", orderCode, pwd);
                try {
                    dialog.dismiss();
                    showLoading();
                    params = CipherUtils.encrypt(params);
                    String url = "https://api.shop.example/wallet/pay?param=" + URLEncoder.encode(params, "UTF-8");
                    RequestParams requestParams = PayRequests.buildPayParams(url);
                    x.http().post(requestParams, new JsonCallback(null, url) {
                        @Override
                        public void onError(Throwable throwable, boolean b) {
                            super.onError(throwable, b);
                            hideLoading();
                        }

                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            hideLoading();

                            ApiResult<String> apiResult = gson.fromJson(result,
                                    new TypeToken<ApiResult<Object>>() {
                                    }.getType());
                            if (apiResult != null) {
                                // The message field carries the next page URL on success and the
                                // error text on failure.
                                String trade = apiResult.getMsg();
                                if (apiResult.isSuccess()) {
                                    loadUrlWithCookie(webView, trade);
                                } else {
                                    showToast(trade);
                                }
                            }
                        }
                    });
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onPayForget() {
                // Request 1 means onActivityResult reloads the page when the user comes back.
                startDetailForResult(ForgetPasswordActivity.class, 1, null);
            }

            @Override
            public void onPayClose() {
                dialog.dismiss();
            }
        });


    }

    @JavascriptInterface
    public void wechatpay(
            String appId,
            String partnerId, String prepayId,
            String timestamp, String packageV, String noncestr,
            String signature) {
        IWXAPI api = WXAPIFactory.createWXAPI(
                getContext(),
                appId);
        boolean sendOk = false;
        if (api.isWXAppInstalled()) {
            api.registerApp(appId);
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.packageValue = packageV;
            req.nonceStr = noncestr;
            req.timeStamp = timestamp;
            req.sign = signature;
            sendOk = api.sendReq(req);
            if (sendOk) {
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(
                                wechatResultReceiver,
                                new IntentFilter("wechat_pay_result"));
            } else {
                showToast(R.string.tip_wechat_fail);
            }

            Logger.e("start wechat:" + sendOk);
        } else {
            Logger.e("start wechat not found");
            showToast(R.string.tip_wechat_fail);
        }
    }


    /*---------------/JavaScriptInterface----------------*/

    @Override
    public void load(HttpManager httpManager) {
    }

    /**
     * Values carried in msg.arg1 and msg.arg2 for H_JUMP.
     */
    private static final int Arg_Status = 1;
    private static final int Arg_UseNumber = 2;
    private static final int Arg_UsePhone = 3;

    /**
     * Message codes posted by the bridge methods to handleLoadingMessage.
     */
    private static final int H_ToIndex = 192;
    private static final int H_JUMP = 193;
    private static final int H_SUCCESS = 194;

    /**
     * Handles the index, jump and pay result messages posted by the page callbacks.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        super.handleLoadingMessage(msg);
        Class<? extends BaseFragment> fragment;
        Bundle bundle;
        switch (msg.what) {
            case H_ToIndex: {
                // Destroying the WebView first makes onBackPressed skip its history branch, and
                // leaving only en_jump = true without fragment_src makes it call goMain.
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                if (arguments == null) {
                    arguments = new Bundle();
                }
                arguments.clear();
                arguments.putBoolean("en_jump", true);
                onBackPressed();
                break;
            }
            case H_JUMP: {
                // Arg_UseNumber in arg2 overrides the status in arg1 and opens nothing; an unknown
                // status opens OrderDetailFragment with the current orderCode.
                switch (msg.arg2 == Arg_UseNumber ? Arg_UseNumber : msg.arg1) {
                    case Arg_Status:
                        fragment = AuthExpandFragment.class;
                        break;
                    case Arg_UseNumber:
                        fragment = null;
                        break;
                    case Arg_UsePhone:
                        App.requireInstance().goMain(this, 16384);
                        fragment = null;
                        break;
                    default:
                        fragment = OrderDetailFragment.class;
                        break;
                }
                if (fragment != null) {
                    bundle = new Bundle();
                    bundle.putBoolean("en_jump", true);
                    bundle.putString("orderCode", orderId);
                    startDetail(fragment, bundle);
                }

                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                break;
            }
            case H_SUCCESS: {
                if (activity != null) {
                    // A failed status shows the waiting notice and steps the page back; any other
                    // status shows the action bar again.
                    if (msg.arg1 == 0x0F) {
                        new MessageDialog(
                                null,
                                getString(R.string.tip_pay_waiting),
                                getString(R.string.btn_i_know),
                                null,
                                null,
                                getContext(),
                                Dialog2.DialogStyle.AlertLeft,
                                null
                        ).show();
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    } else {
                        activity.getSupportActionBar().show();
                    }
                }
                break;
            }
        }

    }


    @Override
    public void initViews(View view) {
        super.initViews(view);
        this.showLoading();
        // The WebView is created in code and added to the root view, which must be a ViewGroup,
        // filling it in both directions.
        webView = new WebView(getContext());
        webView.setBackgroundResource(R.color.gc_white);
        ((ViewGroup) view).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        payTask = new PayTask(getActivity());


        if (webView == null) {
            return;
        }

        // The vertical scrollbar is shown only when App.stateFlag is negative.
        webView.setVerticalScrollBarEnabled(App.stateFlag < 0);

        WebSettings webSettings = webView.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setBlockNetworkImage(false);
        // Compatibility mode lets an HTTPS page load some HTTP content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Exposes every @JavascriptInterface method of this fragment to page script under the name
        // yyb_android.
        webView.addJavascriptInterface(this, "yyb_android");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Runs last so the initial URL loads into a fully configured WebView.
        restoreFromArguments(arguments);
    }
}
