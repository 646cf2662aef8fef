/*
 * Connectivity receiver that App registers while a user is logged in. Each broadcast runs
 * onNetworkAvailable, which, when connected and logged in, queues a resend of pending log messages
 * on its own serial executor. It then reads a cached SIM page response, takes the first SIM id and
 * passes it to NumberSyncManager.syncWriteStatus. A resend that fails is saved as pending again,
 * so it is retried on a later broadcast.
 */
package com.elmevik.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.model.ApiResult;
import app.model.SimCard;

import app.util.AppSettings;
import app.util.NumberSyncManager;
import app.util.PayRequests;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.base.JsonCallback;

import app.common.NetworkUtils;
import app.common.Logger;

import org.xutils.x;

public class NetStatusReceiver extends BroadcastReceiver {
    /**
     * Single thread, so pending-log batches are uploaded one at a time in submission order.
     */
    public static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    public NetStatusReceiver() {
    }

    public static void onNetworkAvailable() {
        // requireInstance may sleep 500 ms and throws if App has not finished onCreate.
        if (NetworkUtils.isConnected(App.requireInstance()) && App.requireInstance().getAccount() != null) {
            // upload logs that could not be sent earlier
            uploadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    List<String> logs = Logger.readPendingLogs();
                    if (logs != null) {
                        for (String log : logs) {
                            try {
                                final String url = "https://api.mobileapp.example/writelog?type=android&msg=" + URLEncoder.encode(log, "utf8");
                                x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                                    @Override
                                    public void onError(Throwable e, boolean isOnCallback) {
                                        super.onError(e, isOnCallback);
                                        Logger.savePendingLog(log);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    System.gc();
                }
            });
            String url = "https://api.simcard.example/number/use/page?returnData=0";
            // The cached reply is stored under its request URL; nothing happens when no reply was
            // cached.
            final String backup = AppSettings.getStringSafe(url);
            if (TextUtils.isEmpty(backup)) {
                return;
            }
            ApiResult<SimCard> capsule = App.requireInstance().getGson().fromJson(backup, new TypeToken<ApiResult<SimCard>>() {
            }.getType());
            String id = null;
            if (capsule != null && capsule.isSuccess()) {
                SimCard test = capsule.getFirstItem();
                if (test != null) {
                    id = test.getSimId();
                }
            }
            if (TextUtils.isEmpty(id)) {
                return;
            }
            NumberSyncManager.syncWriteStatus(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not examined, so a broadcast for a lost connection also arrives here and
        // is filtered by the isConnected check.
        onNetworkAvailable();
    }
}
