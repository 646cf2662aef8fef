/*
 * Keeps a local cache of per-SIM Bluetooth command strings and operator parameters in step with
 * the server, and uploads queued status changes. loadLocalCaches fills the in-memory sets
 * commandKeys and operatorIds from the database, and hasCommand and isOperator consult only these
 * sets. If the sets are not loaded before processSimInfo runs, commands already stored are fetched
 * again. processSimInfo, fetchUsePage and fetchUsedPage obtain missing data through fetchCommand
 * and pullOperatorParams, whose callbacks store rows and add their keys to the sets.
 * syncWriteStatus drains the PendingUpload table, deleting rows once the server accepts them, and
 * two helpers handle APK and file downloads.
 */
package app.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;

import app.model.ApiResult;
import app.model.CommandCache;
import app.model.OperatorData;
import app.model.PendingUpload;
import app.model.SimCard;
import app.model.SimRecord;

import app.base.JsonCallback;
import app.ble.link.BleClient;
import app.ble.link.HexUtil;

import app.common.Logger;
import app.common.NetworkUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class NumberSyncManager {
    /**
     * Id list of the operator request in flight; pullOperatorParams uses it to skip an identical
     * request, and it is cleared when that request finishes.
     */
    public static String lastOperatorIds;
    /**
     * Shared by every fetchCommand request and incremented only by nextRetryCount, so it counts
     * failures across all commands, not per command.
     */
    public static int requestCounter = 0;
    public static Gson gson = new Gson();
    /**
     * Ids of operators whose parameters are stored, filled from the net_operator table and after
     * each successful pull.
     */
    public static HashSet<String> operatorIds = new HashSet<>(16);
    /**
     * Keys of stored command rows in CommandCache.getKey form, filled from the scmd table and by
     * saveCommand.
     */
    public static HashSet<String> commandKeys = new HashSet<>(34);

    public static Gson getGson() { return gson; }

    /**
     * Returns the value before incrementing: successive calls give 0, 1, 2 and so on, so the
     * checks for >= 2 act from the third call onward.
     */
    public static int nextRetryCount() {
        return (requestCounter++);
    }

    /**
     * Falls back to the full use-page request, whose response carries the read and change commands
     * for every slot at once.
     */
    public static void retryFetchNumbers() {
        fetchUsePage();
    }

    /**
     * 已处理过的运营商数据
     */
    public static HashSet getOperatorIds() { return operatorIds; }

    public static String setLastOperatorIds(String id) {
        lastOperatorIds = id;
        return lastOperatorIds;
    }

    /**
     * 上传当前卡正在使用的号码
     */
    public static void syncCurrentNumber(PendingUpload item) {
        uploadCurrentNumber(item);
    }

    /**
     * 处理卡信息：拉取命令和运营商参数
     */
    public static void processSimInfo(@NonNull SimCard card) {
        // Entry point once a card is known: it records the user tag the first time, fetches the
        // uncached current-number command and per-slot read and change commands, then requests
        // parameters for operators not yet stored.
        if (card == null) {
            return;
        }
        String simId = card.getSimId();
        if (TextUtils.isEmpty(simId)) {
            return;
        }
        // Set only while App.userTag is null, so the first card seen keeps its MAC and SIM id in
        // the tag.
        if (App.userTag == null) {
            App.userTag = String.format("#%s#'%s]", card.getMacAddress(), simId);
        }
        if (!hasCommand(simId, 11, 0)) {
            fetchCommand(simId, 11, 0);
        }
        card.getNotUserSize();
        card.getValidSize();
        //批量拉取
        for (int i = 0; i <= 15; i++) {
            // Covers positions 0 through 15, the full range fetchBatchCommands accepts; with
            // nothing cached, each position issues two requests, 32 in all plus the current-number
            // one.
            fetchBatchCommands(simId, i);
        }
        //拉取所有的运营商信息
        Set<String> ids = new HashSet<>();
        // Takes ids only from records flagged as needing an operator write and not already in
        // operatorIds; the set merges duplicates between the two lists.
        List<SimRecord> recordList;
        recordList = card.getNotUsedNumbers();
        if (recordList != null && recordList.size() > 0) {
            for (SimRecord m : recordList) {
                if (!m.isNeedWriteOperator()) {
                    continue;
                }
                String id = m.getOperatorId();
                if (!isOperator(id)) {
                    ids.add(id);
                }
            }
        }
        recordList = card.getValidNumbers();
        if (recordList != null && recordList.size() > 0) {
            for (SimRecord m : recordList) {
                if (!m.isNeedWriteOperator()) {
                    continue;
                }
                String id = m.getOperatorId();
                if (!isOperator(id)) {
                    ids.add(id);
                }
            }
        }
        // For example, ids {"7", "12"} join to "7,12" in HashSet order and go out as one request.
        String tmp = joinIds(ids);
        if (!TextUtils.isEmpty(tmp)) {
            pullOperatorParams(tmp);
        }
    }

    public static void deleteNumber(String batchNum, JsonCallback cb) {
        String url = "https://api.simhub.example/number/del?id=" + batchNum;
        // The result is handled entirely by the caller's callback.
        RequestParams ps = PayRequests.buildPayParams(url);
        x.http().post(ps, cb);
    }

    /**
     * 下载安装包
     */
    public static long enqueueDownload(@NonNull String url, String filename) {
        Context ctx = App.requireInstance();
        // Names are forced to end in .apk: an empty name becomes "yyb-update.apk", and any other
        // name without that suffix loses its dots and gains "_new.apk", so "v2.1" becomes
        // "v21_new.apk".
        if (TextUtils.isEmpty(filename)) {
            filename = "yyb-update.apk";
        } else if (!filename.endsWith(".apk")) {
            filename = filename.replaceAll("\\.", "") + "_new.apk";
        }
        File f = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
        // A file left from an earlier download is removed first so the new download can use the
        // same name.
        if (f.exists()) {
            f.delete();
        }
        Uri dest = Uri.fromFile(f);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url.trim()));
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        req.setAllowedOverRoaming(true);
        req.setVisibleInDownloadsUi(true);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.allowScanningByMediaScanner();
        req.setMimeType("application/vnd.android.package-archive");
        req.setDestinationUri(dest);
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns the DownloadManager id, which identifies this download when querying it or
        // matching its completion broadcast.
        return dm.enqueue(req);
    }

    public static void downloadFile(String url, String filename, Callback.ProgressCallback cb) {
        RequestParams ps = new RequestParams(url);
        // Saves to exactly the path FileUtils.getDownloadFile gives, with resume and auto-rename
        // off, so isDownloaded finds the file under the requested name.
        ps.setSaveFilePath(FileUtils.getDownloadFile(filename).getAbsolutePath());
        ps.setAutoResume(false);
        ps.setAutoRename(false);
        x.http().get(ps, cb);
    }

    /**
     * 从DB里查询下发给蓝牙适配器的字节串命令
     */
    public static String getCommand(@NonNull String centralId, int type, int position) {
        // An empty id throws NullPointerException rather than returning null.
        if (TextUtils.isEmpty(centralId)) {
            throw new NullPointerException("simId is NULL");
        }
        String command = null;
        String key = CommandCache.getKey(centralId, type, position);
        try {
            // Reads the database, not commandKeys. On a missing or empty row it starts an
            // asynchronous fetchCommand and returns null; a later call gets the command once
            // saveCommand has stored it.
            CommandCache m = x.getDb(AppSettings.daoConfig)
                    .selector(CommandCache.class)
                    .where("id", "==", key).findFirst();
            if (m == null || m.empty()) {
                fetchCommand(centralId, type, position);
            } else {
                command = m.getCommand();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return command;
    }

    /**
     * 判断 命令缓存是否存在
     */
    public static boolean hasCommand(@NonNull String centralId, int type, int position) {
        // Consults only the in-memory key set, so it answers false for stored rows until
        // loadLocalCaches has run.
        String key = CommandCache.getKey(centralId, type, position);
        return commandKeys.contains(key);
    }

    public static boolean isOperator(String operatorId) {
        return operatorIds.contains(operatorId);
    }

    public static void loadLocalCaches() {
        int i;
        Cursor cr = null;
        try {
            // The loop steps through rows by getCount rather than by moveToNext's result; a
            // DbException leaves the set partly filled or empty without any report.
            cr = x.getDb(AppSettings.daoConfig).execQuery("select id from scmd");
            if (cr != null && cr.moveToFirst()) {
                i = cr.getCount();
                while (i-- > 0) {
                    commandKeys.add(cr.getString(0));
                    cr.moveToNext();
                }
            }
        } catch (DbException ignored) {
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        try {
            // Same pass over the operator table, filling operatorIds; the first cursor was already
            // closed in the finally above.
            cr = x.getDb(AppSettings.daoConfig).execQuery("select id from net_operator");
            if (cr != null && cr.moveToFirst()) {
                i = cr.getCount();
                while (i-- > 0) {
                    operatorIds.add(cr.getString(0));
                    cr.moveToNext();
                }
            }
        } catch (DbException ignored) {
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    public static String joinIds(@NonNull Set<String> ids) {
        // Null entries are skipped and each id is trimmed; a comma goes before every id and the
        // first one is removed, so {" 7", "12"} becomes ",7,12" then "7,12", and a set holding
        // only nulls gives "".
        if (ids == null || ids.size() <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(256);
        for (String v : ids) {
            if (v != null) {
                sb.append(',').append(v.trim());
            }
        }
        if (sb.length() <= 0) {
            return "";
        }
        return sb.deleteCharAt(0).toString();
    }

    public static void fetchCommand(final String centralId, final int type, final int position) {
        String url = null;
        // Type 4 asks for a change command and type 5 for a read command, both for one position;
        // type 11 asks for the current-number command and sends no position. Any other type
        // returns without a request.
        switch (type) {
            case 4: //切换号码
                url = String.format("https://api.simhub.example/number/bluetooth/change?index=%s&batchNum=%s",
                        position, centralId);
                break;
            case 5: //读取
                url = String.format("https://api.simhub.example/number/bluetooth/read?index=%s&batchNum=%s",
                        position, centralId);
                break;
            case 11: //读取当前号码
                url = "https://api.simhub.example/number/bluetooth/read/phone?batchNum=" + centralId;
                break;
            default:
                break;
        }
        if (url == null) {
            return;
        }
        RequestParams ps = PayRequests.buildPayParams(url);
        x.http().post(ps, new JsonCallback(null, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // On a request error while the device is online, a full use-page fetch starts once
                // the shared counter has reached 2.
                if (NetworkUtils.isNetworkAvailable(App.requireInstance())
                        && nextRetryCount() >= 2) {
                    retryFetchNumbers();
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // A retry is needed unless the response succeeded and its first item is a
                // non-empty command string, which is then decoded and stored under centralId, type
                // and position.
                boolean needRetry = true;
                Gson g = getGson();
                TypeToken<ApiResult<String>> tt = new TypeToken<ApiResult<String>>() {
                };
                ApiResult<String> res = g.fromJson(result, tt.getType());
                if (res != null) {
                    //只有一条命令
                    String command = res.getFirstItem();
                    if (res.isSuccess() && !TextUtils.isEmpty(command)) {
                        needRetry = false;
                        saveCommand(centralId, type, position, command);
                    }
                }
                if (needRetry) {
                    if (nextRetryCount() >= 2) {
                        retryFetchNumbers();
                    }
                }
            }
        });
    }

    public static void fetchBatchCommands(final String simId, final int maxPos) {
        // Positions outside 0 to 15 and empty ids are ignored; otherwise the read (5) and change
        // (4) commands for maxPos are fetched if not cached.
        if (maxPos < 0 || maxPos > 15 || TextUtils.isEmpty(simId)) {
            return;
        }
        if (!hasCommand(simId, 5, maxPos)) {
            fetchCommand(simId, 5, maxPos);
        }
        if (!hasCommand(simId, 4, maxPos)) {
            fetchCommand(simId, 4, maxPos);
        }
    }

    public static void fetchUsedPage() {
        String url = "https://api.simcard.example/number/use/page?returnData=0";
        RequestParams ps = PayRequests.buildPayParams(url);
        x.http().post(ps, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Gson g = getGson();
                TypeToken<ApiResult<SimCard>> tt = new TypeToken<ApiResult<SimCard>>() {
                };
                ApiResult<SimCard> res = g.fromJson(result, tt.getType());
                if (res != null && res.isSuccess()) {
                    // The raw response is kept in the per-user cache with the URL as key, and is
                    // dropped when there is no user cache; the first card then goes to
                    // processSimInfo, which fetches commands one by one.
                    AppSettings.saveString(url, result);
                    SimCard card = res.getFirstItem();
                    processSimInfo(card);
                }
            }
        });
    }

    public static void fetchUsePage() {
        String url = "https://api.simhub.example/number/use/page";
        RequestParams ps = PayRequests.buildPayParams(url);
        // The request goes to the plain page address while the callback is built with the
        // returnData=0 address. The handler stores the command strings embedded in the response
        // directly, with no per-command requests.
        x.http().post(ps, new JsonCallback(null, "https://api.simhub.example/number/use/page?returnData=0") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Gson g = getGson();
                TypeToken<ApiResult<SimCard>> tt = new TypeToken<ApiResult<SimCard>>() {
                };
                ApiResult<SimCard> res = g.fromJson(result, tt.getType());
                if (res == null || !res.isSuccess() || res.getFirstItem() == null) {
                    return;
                }
                SimCard card = res.getFirstItem();
                String parentId = card.getSimId();
                // The current-number command is saved only when not cached, while slot read and
                // change commands are saved whenever present, replacing stored rows through
                // saveOrUpdate.
                if (!hasCommand(parentId, 11, 0)
                        && !TextUtils.isEmpty(card.currentNumberReadData)) {
                    saveCommand(parentId, 11, 0, card.currentNumberReadData);
                }
                // Slots with a negative position are skipped, and a slot without its own SIM id
                // uses the card's id.
                for (SimRecord slot : card.getNotUsedNumbers()) {
                    int pos = slot.getPosition();
                    if (pos < 0) {
                        continue;
                    }
                    String simId = slot.getSimId();
                    if (TextUtils.isEmpty(simId)) {
                        simId = parentId;
                    }
                    if (!TextUtils.isEmpty(slot.readData)) {
                        saveCommand(simId, 5, pos, slot.readData);
                    }
                    if (!TextUtils.isEmpty(slot.changeData)) {
                        saveCommand(simId, 4, pos, slot.changeData);
                    }
                }
                for (SimRecord slot : card.getValidNumbers()) {
                    int pos = slot.getPosition();
                    if (pos < 0) {
                        continue;
                    }
                    String simId = slot.getSimId();
                    if (TextUtils.isEmpty(simId)) {
                        simId = parentId;
                    }
                    if (!TextUtils.isEmpty(slot.readData)) {
                        saveCommand(simId, 5, pos, slot.readData);
                    }
                    if (!TextUtils.isEmpty(slot.changeData)) {
                        saveCommand(simId, 4, pos, slot.changeData);
                    }
                }
            }
        });
    }

    /**
     * 拉取运营商参数
     */
    public static void pullOperatorParams(String ids) {
        if (TextUtils.isEmpty(ids)) {
            Logger.e("pull operator data with id null,return");
            return;
        }
        // Skips only a request identical to the one in flight. onFinished clears lastOperatorIds,
        // so a second "3,9" sent while the first is pending returns here, but one sent after it
        // finishes goes out.
        if (TextUtils.equals(ids, lastOperatorIds)) {
            return;
        }
        lastOperatorIds = ids;
        Logger.e("try pull operator data with ids:" + ids);
        String url = "https://api.simhub.example/number/operator/param?operatorId=" + ids;
        RequestParams ps = PayRequests.buildPayParams(url);
        x.http().post(ps, new JsonCallback(null, url) {
            @Override
            public void onFinished() {
                super.onFinished();
                setLastOperatorIds(null);
            }

            @Override
            public void onSuccess(String result) {
                // super.onSuccess is not called here; a missing or failed response goes to
                // onSuccessFail instead.
                Gson g = NumberSyncManager.getGson();
                TypeToken<ApiResult<OperatorData>> tt = new TypeToken<ApiResult<OperatorData>>() {
                };
                ApiResult<OperatorData> res = g.fromJson(result, tt.getType());
                if (res == null || !res.isSuccess()) {
                    super.onSuccessFail(res);
                    return;
                }
                DbManager db;
                try {
                    db = x.getDb(AppSettings.daoConfig);
                    List<OperatorData> list = res.getResults();
                    // Each operator row is saved or replaced and its id added to operatorIds, so
                    // processSimInfo stops requesting it; a DbException ends the loop for the
                    // remaining rows and is reported.
                    for (OperatorData dt : list) {
                        Logger.e(" " + dt);
                        db.saveOrUpdate(dt);
                        getOperatorIds().add(dt.getId());
                        Logger.e("operation saved:id=" + ids);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                    Logger.exception("saveFail", e);
                    App.reportCrash("!!DB.err:saveOperatorFail,e=" + e.getMessage());
                }
            }
        });
    }

    /**
     * 把服务器下发的多帧字符串解码后 保存到DB
     */
    public static void saveCommand(String centralId, int type, int position, String command) {
        // The server sends hex; a failed parse or fewer than two bytes leaves the cache untouched.
        // Otherwise the bytes pass through BleClient.decodeFrame and are stored as hex again, and
        // the key enters commandKeys only after the database write succeeds.
        byte[] buf = HexUtil.hexToBytes(command);
        if (buf == null || buf.length < 2) {
            return;
        }
        buf = BleClient.decodeFrame(buf);
        String hex = HexUtil.bytesToHexLog(buf);
        CommandCache slot = new CommandCache(centralId, type, position, hex);
        try {
            x.getDb(AppSettings.daoConfig).saveOrUpdate(slot);
            commandKeys.add(slot.getKey());
        } catch (DbException e) {
            e.printStackTrace();
            Logger.i(e.getMessage());
        }
    }

    /**
     * 上传当前正在使用的号码
     */
    public static void uploadCurrentNumber(final PendingUpload item) {
        // On success the queued PendingUpload row is deleted; on failure it stays in the table for
        // the next syncWriteStatus pass.
        String url = String.format("https://api.simhub.example/number/current/sync?cardNum=%s&position=%s&timestamp=%s",
                item.simId, item.pos, item.time);
        RequestParams ps = PayRequests.buildPayParams(url);
        x.http().post(ps, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    x.getDb(AppSettings.daoConfig).delete(item);
                } catch (DbException ignored) {
                }
            }
        });
    }

    /**
     * 同步应用内记录的状态信息
     */
    public static void syncWriteStatus(final String simId) {
        // The database query runs on App.threadPool, off the caller's thread; requests and their
        // callbacks then proceed asynchronously.
        App.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(simId)) {
                    return;
                }
                List<PendingUpload> list = null;
                try {
                    list = x.getDb(AppSettings.daoConfig).selector(PendingUpload.class)
                            .where("sim_id", "==", simId)
                            .findAll();
                } catch (DbException ex) {
                    Logger.exception("queryErr", ex);
                }
                if (list == null || list.size() <= 0) {
                    return;
                }
                // Ids are grouped by type into sets, which merge duplicates; current-number rows
                // are uploaded one at a time through syncCurrentNumber, whose callback deletes
                // them.
                Set<String> nSet = new HashSet<>(list.size());
                Set<String> cSet = new HashSet<>(list.size());
                for (PendingUpload u : list) {
                    switch (u.type) {
                        case PendingUpload.TYPE_NUMBER_WRITE:
                            nSet.add(u.id);
                            break;
                        case PendingUpload.TYPE_NUMBER_CHANGE:
                            cSet.add(u.id);
                            break;
                        case PendingUpload.TYPE_NUMBER_CURRENT:
                            syncCurrentNumber(u);
                            break;
                        default:
                            break;
                    }
                }
                int s1 = nSet.size();
                int s2 = cSet.size();
                if (s1 > 0) {
                    // Each id is followed by a comma and the last comma removed, so {"a", "b"}
                    // gives "a,b"; s1 > 0 guarantees a comma to delete, and the size given is only
                    // an initial capacity.
                    StringBuilder sb = new StringBuilder(s1 * 2);
                    for (String id : nSet) {
                        sb.append(id).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    String url = String.format("https://api.simhub.example/number/write/status/sync?cardNum=%s&ids=%s", simId, sb.toString());
                    RequestParams ps = PayRequests.buildPayParams(url);
                    x.http().post(ps, new JsonCallback(null, url) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            Logger.e("> number write sync service ok");
                            try {
                                // Only the type 1 rows of the ids sent for this simId are deleted.
                                for (String id : nSet) {
                                    x.getDb(AppSettings.daoConfig).delete(PendingUpload.class, WhereBuilder.b("sim_id", "==", simId).and("type", "==", PendingUpload.TYPE_NUMBER_WRITE).and("id", "==", id));
                                }
                            } catch (DbException e1) {
                                e1.printStackTrace();
                                Logger.exception("delete targetNumberFail", e1);
                            }
                        }
                    });
                }
                if (s2 > 0) {
                    // Change-type ids are joined the same way and sent to the switch status
                    // endpoint in one request.
                    StringBuilder sb = new StringBuilder(s2 * 2);
                    for (String id : cSet) {
                        sb.append(id).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    String url = String.format("https://api.simhub.example/number/switch/status/sync?cardNum=%s&ids=%s", simId, sb.toString());
                    RequestParams ps = PayRequests.buildPayParams(url);
                    x.http().post(ps, new JsonCallback(null, url) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            Logger.e("> number change sync service ok");
                            try {
                                // Same as above for the type 2 rows.
                                for (String id : cSet) {
                                    x.getDb(AppSettings.daoConfig).delete(PendingUpload.class, WhereBuilder.b("sim_id", "==", simId).and("type", "==", PendingUpload.TYPE_NUMBER_CHANGE).and("id", "==", id));
                                }
                            } catch (DbException e1) {
                                e1.printStackTrace();
                                Logger.exception("delete targetNumberFail", e1);
                            }
                        }
                    });
                }
            }
        });
    }
}
