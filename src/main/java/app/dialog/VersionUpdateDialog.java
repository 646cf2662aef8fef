/*
 * Offers an app update in a dialog and, on Wi-Fi, downloads it with the system DownloadManager
 * while showing progress. The constructor registers a completion receiver and a content observer
 * on the downloads provider, and installs an inner dismiss listener that unregisters both.
 * downloadApk stores the download id. The observer uses that id to move the progress bar, and the
 * receiver uses it to pick out this download and either pass its local path to completionListener
 * or show the error. Off Wi-Fi, the update address opens in another app instead.
 */
package app.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.VersionInfo;
import app.common.NetworkUtils;
import app.util.AppSettings;
import app.util.NumberSyncManager;

public class VersionUpdateDialog extends BaseDialog<VersionInfo> {
    public TextView titleView, versionView, contentView;
    public View installButton;
    public ProgressBar progressBar;
    /**
     * Set by updateVersion; both download paths do nothing while it is null.
     */
    public VersionInfo version;
    /**
     * Zero until downloadApk runs; the observer and receiver match downloads against it.
     */
    public long downloadId;
    public boolean forceUpdate;

    public DialogInterface.OnDismissListener dismissListener;
    public DownloadCompletionListener completionListener;

    public ContentResolver resolver;
    public DownloadManager downloadManager;

    /**
     * With a null handler, onChange runs on whichever thread delivers the change. Each change
     * queries this dialog's download, then sets the bar's maximum to the total size and its
     * progress to the bytes received: 20,000,000 total and 5,000,000 received draw a quarter-full
     * bar.
     */
    public ContentObserver downloadObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // 查询下载进度.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                int sizeIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int totalSize = c.getInt(sizeIdx);
                int downloadSize = c.getInt(downloadIdx);

                progressBar.setMax(totalSize);
                progressBar.setProgress(downloadSize);
            }
            if (c != null) {
                c.close();
            }
        }
    };

    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for other downloads are dropped, and so is any broadcast that arrives
            // before a completion listener is set.
            if (downloadId != id || completionListener == null) {
                // 忽略.
                return;
            }

            // The -1 defaults match no case below when no row is found, so nothing happens.
            int status = -1;
            long errorCode = -1;
            String filePath = null;

            DownloadManager manager = (DownloadManager) App.requireInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Cursor c = manager.query(query);
            try {
                if (c != null && c.moveToFirst()) {
                    filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    errorCode = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // A successful download without a local URI is ignored.
                    if (TextUtils.isEmpty(filePath)) {
                        return;
                    }
                    // Only the path part of the stored local URI is passed on.
                    Uri uri = Uri.parse(filePath);
                    completionListener.onDownloadComplete(uri.getPath());
                    break;
                // Failed and paused both count as errors; the toast shows DownloadManager's reason
                // code, and showError brings the install button back for another try.
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_PAUSED:
                    String msg = "Error:" + errorCode;
                    showError(msg);
                    break;
                default:
                    break;
            }
        }
    };

    public VersionUpdateDialog(Activity activity) {
        super(activity);
        // The layout is inflated here rather than in setupLayout, and the receiver and observer
        // are registered before the dialog can be shown.
        inflateLayout(R.layout.dialog_version_update);

        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        resolver = this.activity.getContentResolver();
        // Observes the whole downloads tree, descendants included, so progress on this download
        // arrives as change notifications.
        resolver.registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Goes straight to the base dialog, because this class's own setDissMissListerner only
        // stores an outer listener; unregistering therefore runs on every dismiss, with the outer
        // listener called after it.
        super.setDissMissListerner(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (resolver != null) {
                    resolver.unregisterContentObserver(downloadObserver);
                }

                if (activity != null) {
                    // 防止未注册.
                    try {
                        // unregisterReceiver throws if the receiver is no longer registered, as on
                        // a second dismiss, so the exception is swallowed.
                        activity.unregisterReceiver(downloadReceiver);
                    } catch (Exception e) {
                        // 不处理
                    }
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
    }

    @Override
    public void bindViews(View v) {
        titleView = (TextView) v.findViewById(R.id.tv_title);
        versionView = (TextView) v.findViewById(R.id.tv_version);
        contentView = (TextView) v.findViewById(R.id.tv_content);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        installButton = v.findViewById(R.id.tv_install);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        if (version != null) {
            if (versionView != null) {
                versionView.setText(version.getVersionName());
            }
            if (contentView != null) {
                contentView.setText(version.getVersionDesc());
            }
        }
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wi-Fi gets the in-app download with progress; any other connection opens the
                // download address in another app.
                if (NetworkUtils.isWifi()) {
                    downloadApk();
                } else {
                    browseDownloadUrl();
                }
            }
        });
    }

    public final void downloadApk() {
        if (version == null) {
            return;
        }
        // Once downloading starts, back and outside taps stop closing the dialog, whatever
        // setForceUpdate chose.
        this.setCancelable(false);

        installButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The second argument is yyb- joined to the version name. The returned id goes into the
        // field for the observer and receiver, and is also saved as a string in settings.
        long downloadId = NumberSyncManager.enqueueDownload(version.getVersionUrl(), "yyb-" + version.getVersionName());

        this.downloadId = downloadId;
        AppSettings.putString("sp_last_version_donwload_id", String.valueOf(downloadId));
    }

    /**
     * Stores the caller's listener for the inner dismiss listener to call, instead of replacing
     * that inner listener.
     */
    @Override
    public void setDissMissListerner(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    // 设置下载完成回调函数.
    public void setOnDownloadCompletedListener(DownloadCompletionListener listener) {
        this.completionListener = listener;
    }

    // 显示错误信息.
    public final void showError(String error) {
        // Restores the install button so the user can retry.
        installButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    public final void browseDownloadUrl() {
        if (version == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(version.getVersionUrl()));
        activity.startActivity(intent);
    }


    /**
     * Null is ignored; views that are already bound update now, and bindViews fills them if it
     * runs later.
     */
    public void updateVersion(VersionInfo version) {
        if (version == null) {
            return;
        }
        this.version = version;
        if (versionView != null) {
            versionView.setText(version.getVersionName());
        }
        if (contentView != null) {
            contentView.setText(version.getVersionDesc());
        }
    }

    // A forced update cannot be closed with back or an outside tap.
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        setCancelable(!forceUpdate);
    }

    public void showDialog() {
        show();
    }

    /**
     * Implemented by the caller to act on a finished download; it receives the local file path.
     */
    public interface DownloadCompletionListener {
        // 提示下载完成
        void onDownloadComplete(String localPath);
    }
}
