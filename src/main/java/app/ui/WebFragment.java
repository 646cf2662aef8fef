/*
 * Hosts a WebView screen that loads the URL from the fragment arguments, keeps cookies per host
 * across sessions, hands non-web schemes to other apps, and answers the page's file chooser from
 * the camera or gallery. Pages call back into the fragment through a JavaScript bridge.
 * onPageStarted records whether the current page's host equals the host of the initial URL, and
 * most bridge methods return early when it does not. Bridge calls run off the main thread, so
 * several of them post Messages that handleLoadingMessage turns into navigation, a share sheet or
 * a stored activation code. The pending chooser callback is shared by the chooser sheet, activity
 * results, permission results and back presses; whichever ends the pick delivers a value and nulls
 * the callback.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.Logger;
import app.common.NetworkUtils;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.ShareHelper;
import app.util.AppSettings;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.h5)
public class WebFragment extends BaseFragment {

    /**
     * Set once an intent has been handed to another app. While it is true,
     * shouldOverrideUrlLoading swallows every navigation; onResume clears it when the user comes
     * back.
     */
    public boolean externalAppOpened = false;
    public WebView webView;

    public String itemId;
    /**
     * Sent as the bannerId query value when the toolbar menu fetches share info from the server.
     */
    public String number;
    /**
     * The first URL to finish loading, which may be a redirect target. Pressing back while on it
     * leaves the screen.
     */
    public String loadedUrl;
    /**
     * The URL that was current when goBack last ran. If back lands on that same URL again, the
     * next press leaves the screen instead of looping.
     */
    public String lastBackUrl;

    /**
     * Pending answer for the page's file input. Every exit path passes a Uri array, empty on
     * cancel, and then clears this field so the callback is not answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Output file for the last camera launch. onActivityResult falls back to it when the result
     * intent carries no data.
     */
    public File cameraImageFile;
    public MessageDialog imageChooserSheet;
    /**
     * Host of the latest URL passed to loadUrlWithCookies, used as the key for saved cookies.
     */
    public String host;
    // The bridge answers only pages on the host that this screen was opened with.
    public String trustedHost;
    /**
     * Recomputed at each page start on the WebView client's thread and read by bridge methods on
     * another thread, hence volatile. It is true until the first page starts.
     */
    public volatile boolean pageTrusted = true;

    /**
     * Filled by the onShare bridge. Once set, the toolbar menu shows it instead of fetching share
     * info.
     */
    public ShareHelper shareInfo;

    @Override
    public void load(HttpManager http) {

    }

    @Override
    public int getStatsIdRes() {
        return 5;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_h5;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // The WebView is built in code and added to the inflated root, which must be a ViewGroup.
        // onDestroyView removes and destroys it.
        webView = new WebView(getContext());
        webView.setBackgroundResource(R.color.gc_white);
        ((ViewGroup) view).addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);//开启 DOM storage API 功能
        webSettings.setDatabaseEnabled(true);   //开启 database storage API 功能
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);//是否使用缓存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);


        webView.setVerticalScrollBarEnabled(App.stateFlag < 0);

        // Exposes every @JavascriptInterface method of this fragment to all pages in this view as
        // the global yyb_android, which is why most of them check pageTrusted first.
        webView.addJavascriptInterface(this, "yyb_android");

        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
                arguments.putString("en_title", title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Kept until the chooser sheet, an activity result or a permission result answers
                // it. Returning true tells the WebView the app owns the pick.
                filePathCallback = valueCallback;
                showImageChooser();
                return true;
            }
        });
        if (arguments != null) {
            externalAppOpened = false;
            // The toolbar menu opens the share sheet and appears only when the arguments ask for
            // it.
            if (arguments.getBoolean("en_select", false)) {
                View menu = view.findViewById(R.id.toolbar_menu);
                menu.setVisibility(View.VISIBLE);
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Share info pushed by the page wins. Otherwise it is fetched from the
                        // server; the fetched helper is shown but not stored, so each later tap
                        // fetches again.
                        if (shareInfo != null) {
                            shareInfo.show(getContext());
                            return;
                        }
                        if (!NetworkUtils.isNetworkAvailable(getContext())) {
                            showToast(R.string.title_network_err);
                        } else {
                            final String addr = "https://api.service.example/banner/share/info?bannerId=" + number;
                            x.http().post(PayRequests.buildPayParams(addr), new JsonCallback(null, addr) {
                                @Override
                                public void onSuccess(String result) {
                                    super.onSuccess(result);
                                    ApiResult<ShareHelper> res = gson.fromJson(result, new TypeToken<ApiResult<ShareHelper>>() {
                                    }.getType());
                                    // Only the first item of a successful response is shown. A
                                    // failed response goes to the base callback's failure
                                    // handling.
                                    if (res != null && res.isSuccess()) {
                                        ShareHelper helper = res.getFirstItem();
                                        if (helper != null) {
                                            helper.show(getContext());
                                        }
                                    } else {
                                        super.onSuccessFail(res);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            itemId = arguments.getString("en_id");
            number = arguments.getString("en_number");
            String url = arguments.getString("en_url");
            if (!TextUtils.isEmpty(url)) {
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                // Fixed from the initial URL; redirects and later navigation never change it.
                trustedHost = Uri.parse(url).getHost();
                loadUrlWithCookies(webView, url);
            }

            Logger.e("loadInit:" + url);
        }
    }

    public String activationCode;
    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Hosts are compared exactly, so a subdomain of the initial host counts as different.
            // When no initial URL was given, trustedHost is null and only host-less URLs match.
            pageTrusted = TextUtils.equals(Uri.parse(url).getHost(), trustedHost);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri parse = Uri.parse(url);
            if (parse == null) return false;
            String scheme = parse.getScheme();
            // Without a scheme, returning false lets the WebView handle the URL itself.
            if (scheme == null) return false;
            if (externalAppOpened) return true;
            // This runs before the scheme switch, for any hierarchical URL. If onCode stored an
            // activation code and the URL has a number parameter, the pair is uploaded. The code
            // is cleared only on success, so a failed upload is retried on the next such URL.
            if (parse.isHierarchical()) {
                String number = parse.getQueryParameter("number");
                if (!TextUtils.isEmpty(activationCode) && !TextUtils.isEmpty(number)) {
                    final String addr = String.format("https://api.service.example/kingCard/bindKingCardPhone?activationCode=%s&phone=%s", activationCode, number);
                    x.http().post(PayRequests.buildPayParams(addr), new JsonCallback(null, addr) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            ApiResult<Object> res = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                            }.getType());
                            if (res != null && res.isSuccess()) {
                                activationCode = null;//上传成功, 后续不需要在上传了
                                Logger.e("upload Code&Phone success");
                            }
                        }
                    });
                }
            }

            // Web schemes are reloaded through loadUrlWithCookies so that saved cookies are
            // restored first, and true stops the WebView loading them a second time. Any other
            // scheme goes to startExternalApp; if no app matches, false lets the WebView try it.
            switch (scheme.toUpperCase()) {
                case "HTTPS":
                case "HTTP":
                case "FTP":
                    loadUrlWithCookies(webView, url);
                    break;
                default:
                    return startExternalApp(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Saves the cookies after every finished page so the next session can restore them.
            persistCookies(url);
            if (loadedUrl == null) loadedUrl = url;
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Restores cookies only when CookieManager has none for the URL. The string saved by
     * persistCookies under the host is split on ";", so "a=1; b=2" is set as "a=1" and "b=2". A
     * URL that java.net.URL rejects is only printed and never loaded.
     */
    public final void loadUrlWithCookies(@NonNull WebView webView, String url) {
        try {
            URL parse = new URL(url);
            host = parse.getHost();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (TextUtils.isEmpty(cookieManager.getCookie(url))) {
                String cookies = AppSettings.getString(host, "");
                for (String cookie : cookies.split(";")) {
                    cookieManager.setCookie(host, cookie.trim());
                }
            }
            webView.loadUrl(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public final boolean startExternalApp(String url) {
        Intent intent;
        try {
            // intent: URIs keep their action, package and extras; any other string falls back to a
            // plain ACTION_VIEW of the URI.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ignored) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Requiring the browsable category and clearing the component and selector leaves the
        // choice of target to system resolution among activities that accept browsable links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        PackageManager manager = App.requireInstance().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Launches only when at least one activity matches. Otherwise it returns false, and the
        // WebView then tries the URL itself.
        if (infos != null && infos.size() > 0) {
            Logger.e(":" + infos.get(0).activityInfo.name);
            startActivity(intent);
            externalAppOpened = true;
            return true;
        }
        return false;
    }

    public final void persistCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        String key = Uri.parse(url).getHost();
        // Keyed by host, the same key loadUrlWithCookies reads. Empty cookie strings are not
        // written, so an earlier saved value survives.
        if (!TextUtils.isEmpty(cookies) && !TextUtils.isEmpty(key)) {
            AppSettings.putString(key, cookies);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open chooser sheet is dismissed and answered with an empty array. This branch does
        // not return, so the same press still goes on to the history handling below.
        if (imageChooserSheet != null) {
            imageChooserSheet.dismiss();
            imageChooserSheet = null;
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[0]);
                filePathCallback = null;
            }
        }
        // Example: history A then B with loadedUrl A. Back on B calls goBack and sets lastBackUrl
        // to B. Back on A matches loadedUrl and leaves. If goBack lands on B again, for example
        // through a redirect, the URL matches lastBackUrl and the press leaves.
        if (webView != null && webView.canGoBack()) {
            String p = webView.getUrl();
            if (TextUtils.equals(p, lastBackUrl) || TextUtils.equals(p, loadedUrl)) {
                return super.onBackPressed();
            }
            webView.goBack();
            lastBackUrl = p;
            return true;
        }
        return super.onBackPressed();
    }

    public final void showImageChooser() {
        // Built once and reused. It cannot be cancelled by touch, so it closes through an option
        // or a back press. Camera and gallery answer later in the result callbacks, while the
        // cancel option answers with an empty array at once.
        if (imageChooserSheet == null) {
            imageChooserSheet = new MessageDialog(
                    getString(R.string.upload_title),
                    null,
                    getString(R.string.cancel),
                    null,
                    getResources().getStringArray(R.array.user_img_upload_select),
                    getContext(),
                    Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
                @Override
                public void onClick(Dialog2 dialog, int position) {
                    if (position == 0) {//相机
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request code 1 is checked in onRequestPermissionsResult, which
                            // launches the camera once the permission is granted.
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.CAMERA},
                                    1);
                        } else {
                            launchCamera();
                        }
                    } else if (position == 1) {//相册
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        // The gallery uses request code 1 and the camera uses 0, but
                        // onActivityResult handles both alike.
                        startActivityForResult(intent, 1);
                    } else {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(new Uri[0]);
                            filePathCallback = null;
                        }
                    }
                }
            }).setCancelable(false);
        }
        imageChooserSheet.show();
    }

    public final void launchCamera() {//相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("camerasensortype", 1);
        intent.putExtra("autofocus", true);//自动对焦
        intent.putExtra("fullScreen", false);//全屏
        intent.putExtra("showActionIcons", true);
        // A new file in the external cache dir for every launch. From Android N on, a content URI
        // from FileProvider is passed because file URIs cannot be shared with other apps;
        // onActivityResult rebuilds the same URI with the same authority.
        cameraImageFile = new File(getContext().getExternalCacheDir(),
                NetworkUtils.newFileName() + ".jpg");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.elmevik.ws.upgrade", cameraImageFile);
        } else {
            uri = Uri.fromFile(cameraImageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 0);
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        // Runs on the handler's thread. 192 comes from toIndex, 193 from btnJump with arg1 as its
        // jump code, 194 from onCode and 195 from onShare. The country_list code 1 falls to the
        // default branch.
        switch (msg.what) {
            case 192:
                App.requireInstance().goMain(this, 0);
                break;
            case 193:
                Bundle bundle = (Bundle) msg.obj;
                switch (msg.arg1) {
                    case 2:
                        startDetail(PackageDetailFragment3.class, bundle);
                        break;
                    case 3:
                        startDetail(PackageDetailFragment2.class, bundle);
                        break;
                    default:
                        App.requireInstance().goMain(this, 8192);
                }
                break;
            case 194:
                activationCode = (String) msg.obj;
                break;
            case 195:
                ShareHelper helper = (ShareHelper) msg.obj;
                if (helper != null) {
                    // Kept so the toolbar menu can show it again without fetching.
                    shareInfo = helper;
                    shareInfo
                            .show(getContext());
                } else {
                    Logger.i("onShare.NPE");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // A non-OK result leaves uri null, so the page receives an empty array.
        if (resultCode != Activity.RESULT_OK) {
            Logger.e("cancel");
        } else {
            if (data != null) {
                uri = data.getData();
            }
            // A camera given EXTRA_OUTPUT may return no data, so the file it wrote is used.
            // cameraImageFile is never cleared, so a later gallery result without data would also
            // fall back to the last camera file.
            if (uri == null && cameraImageFile != null) {
                Logger.e("fix url");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//解决7.0选取方式
                    uri = FileProvider.getUriForFile(getContext(), "com.elmevik.ws.upgrade", cameraImageFile);
                } else {//7.0以下
                    uri = Uri.fromFile(cameraImageFile);
                }
            } else {
                Logger.e("choose:" + uri);
            }
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : new Uri[0]);
            filePathCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the camera request, is acted on. A grant opens the camera, while a
        // denial shows a toast and ends the pick with an empty array.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                launchCamera();
            }
        } else {
            if (requestCode == 1) {
                showToast(R.string.tip_permission_camera);
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(new Uri[0]);
                    filePathCallback = null;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        webView.onResume();
        // Coming back from an external app re-enables in-page navigation.
        externalAppOpened = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            ((ViewGroup) getView()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @JavascriptInterface
    public void log(String msg) {
        Logger.e(msg);
    }

    @JavascriptInterface
    public void toIndex() {
        if (!pageTrusted) return;
        handler.sendEmptyMessage(192);//去首页
    }

    @JavascriptInterface
    public void toGoCheck() {
        if (!pageTrusted) return;
        // Unlike toIndex, this calls goMain directly on the bridge thread instead of posting a
        // message.
        App.requireInstance().goMain(this, 16384);
    }

    @JavascriptInterface
    public void btnJump(String key, String value1, String value2) {
        if (!pageTrusted) return;
        Bundle bundle = null;
        int what = 0;
        // An unknown key leaves what at 0 and sends nothing. package_list uses only value2, and
        // package_detail uses both values.
        switch (key) {
            case "country_list":
                what = 1;
                break;
            case "package_list":
                what = 2;
                bundle = new Bundle();
                bundle.putString("en_country_id", value2);
                break;
            case "package_detail":
                what = 3;
                bundle = new Bundle();
                bundle.putString("en_id", value1);
                bundle.putString("en_country_id", value2);
                break;
        }
        if (what > 0) {
            Message message = handler.obtainMessage(193);
            message.obj = bundle;
            message.arg1 = what;
            message.sendToTarget();
        }
    }

    @JavascriptInterface
    public void toWalletRecharge() {
        if (!pageTrusted) return;
        // Opens the wallet screen directly from the bridge thread.
        startDetail(RechargeWalletFragment.class, null);
    }

    @JavascriptInterface
    public void toPay(String cost) {
        if (!pageTrusted) return;
        Bundle bundle = new Bundle();
        bundle.putString("en_title", getString(R.string.title_pay));
        bundle.putString("en_id", cost);
        bundle.putBoolean("en_jump", false);
        // The format is filled with cost, the fixed "order" and the app language. Any SIM id from
        // this screen's arguments is passed on to the pay screen.
        bundle.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, cost, "order", App.language));
        Logger.e(String.format(PayRequests.PAY_URL_FORMAT, cost, "order", App.language));
        if (arguments != null) {
            final String simId = arguments.getString("en_simid");
            if (!TextUtils.isEmpty(simId)) {
                bundle.putString("en_simid", simId);
            }
        }
        startDetail(PayFragment.class, bundle);
    }

    @JavascriptInterface
    public void toPay(String script, String cost, String type) {
        if (!pageTrusted) return;
        if (TextUtils.isEmpty(cost)) cost = "order";
        Bundle bundle = new Bundle();
        bundle.putString("en_title", getString(R.string.title_pay));
        bundle.putString("en_id", type);
        bundle.putBoolean("en_jump", false);
        if (!TextUtils.isEmpty(script)) {
            bundle.putString("en_url_result", script);
        }
        bundle.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, type, cost, App.language));
        Logger.e(String.format(PayRequests.PAY_URL_FORMAT, type, cost, App.language));
        if (arguments != null) {
            final String simId = arguments.getString("en_simid");
            if (!TextUtils.isEmpty(simId)) {
                bundle.putString("en_simid", simId);
            }
        }
        startDetail(PayFragment.class, bundle);
    }

    @JavascriptInterface
    public void onShare(String title, String desc, String link, String image) {
        if (!pageTrusted) return;
        // The helper is built on the bridge thread and shown by handleLoadingMessage under code
        // 195.
        ShareHelper helper = new ShareHelper();
        helper.title = title;
        helper.description = desc;
        helper.image = image;
        helper.url = link;
        Message msg = handler.obtainMessage(195);
        msg.obj = helper;
        msg.sendToTarget();
    }

    @JavascriptInterface
    public void onCode(String data) {
        if (!pageTrusted) return;
        // A non-empty code is stored through message 194 for the next number upload in
        // shouldOverrideUrlLoading. An empty or null code is reported through App.reportCrash.
        if (!TextUtils.isEmpty(data)) {
            Message msg = handler.obtainMessage(194);
            msg.obj = data;
            msg.sendToTarget();
        } else {
            Logger.i("onCode:" + data);
            App.reportCrash("H5.onCode=" + data);
        }
    }
}
