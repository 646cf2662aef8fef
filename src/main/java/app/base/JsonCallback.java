/*
 * Base xUtils string callback that reports each request's outcome to a PageStateListener: success
 * sets the loading state to true and error sets it to false. When BooleanFlags.FALSE_ALIAS is set
 * and App is initialized, successful bodies are also parsed as ApiResult, and failures are logged,
 * with a toast when no message is available. Failed results are handled by onSuccessFail, which
 * onSuccess does not call itself.
 */
package app.base;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;

import app.model.ApiResult;
import app.ui2.BooleanFlags;
import app.util.AppSettings;

import app.common.Logger;

import org.xutils.common.Callback;

public abstract class JsonCallback implements Callback.CommonCallback<String> {

    public String baseUrl;
    public PageStateListener callback;

    public static final String TAG = "yyb.json";

    public JsonCallback(PageStateListener callback, String baseUrl) {
        this.callback = callback;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onSuccess(String result) {
        Logger.debug(TAG, baseUrl + "\t" + result);
        if (callback != null) {
            callback.setLoadingState(true);//全局loading状态修改
        }
        if (BooleanFlags.FALSE_ALIAS && App.initialized) {
            Gson gson = App.requireInstance().getGson();
            Type type = new TypeToken<ApiResult<Object>>() {
            }.getType();
            // A null result, as Gson returns for an empty body, is treated as a failure here.
            ApiResult res = gson.fromJson(result, type);
            if (res == null || !res.isSuccess()) {
                Logger.i(String.format("=======!!NetFail.BEGIN==========\r\nURL=%s\r\n,JSON=%s\r\n=====NetFail.END========", baseUrl, result));
                if (res == null || TextUtils.isEmpty(res.getMsg())) {
                    Toast.makeText(App.requireInstance(), "[debug]接口可能异常,请查看日志:" + baseUrl, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        //全局loading状态修改
        if (callback != null) {
            callback.setLoadingState(false);
        }
        Logger.error(baseUrl + ":---onError---", ex);
    }

    /**
     * 这个方法主要处理错误信息
     *
     * @param result 错误内容
     */
    public void onSuccessFail(ApiResult result) {

        if (result != null) {
            // Status -1: the stored key and account are cleared and the listener is told, but only
            // while an account is present, so repeated -1 results do nothing more.
            if (result.status == -1) {//账号无效
                final App app = App.requireInstance();
                if(app.getAccount() != null) {
                    //清空平台 key
                    AppSettings.clearKey(null);
                    //退出账号
                    App.requireInstance().persistAccount(null);
                    if (callback != null) {
                        callback.onLoginExpired();
                    }
                }
            } else if (result.status == 0) {
                String err = result.getMsg();
                if (TextUtils.isEmpty(err)) {
                    Toast.makeText(App.requireInstance(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(App.requireInstance(), err, Toast.LENGTH_SHORT).show();
                }
            }
        }
        Logger.i("onJsonFail(" + baseUrl + "): " + result);

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        Logger.warn(TAG, "onCancel", cex);
    }

    @Override
    public void onFinished() {
    }

}
