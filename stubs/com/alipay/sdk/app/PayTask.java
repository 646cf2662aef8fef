// Stand-in for the Alipay SDK (com.alipay.sdk.app): billing stand-in that answers "unpaid".
// Pages on an Alipay host are intercepted and answered off the calling thread with result code
// "6001" (not paid) and no return page; other pages are left to the caller. Only a test's own call
// to setTestResult makes the next interception answer with a result of its choice.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    public static final String RESULT_UNPAID = "6001";

    private static H5PayResultModel testResult;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: the next intercepted payment answers with this result instead of "unpaid".
     */
    public static void setTestResult(H5PayResultModel result) {
        testResult = result;
    }

    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        H5PayResultModel result = testResult;
        testResult = null;
        if (result == null) {
            result = new H5PayResultModel(RESULT_UNPAID, "");
        }
        final H5PayResultModel answer = result;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPayResult(answer);
                }
            }
        }, "PayTask").start();
        return true;
    }
}
