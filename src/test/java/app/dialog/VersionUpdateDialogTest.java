package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.elmevik.ws.activitys.SplashActivity;
import com.elmevik.ws.myapp.R;

import app.util.AppSettings;
import support.AppTest;

/** [S6] the update dialog's download (Wi-Fi: DownloadManager, else the browser) and install. */
public class VersionUpdateDialogTest extends AppTest {

    static final String UPDATE = "{\"status\":-2,\"msg\":\"new\",\"results\":[{\"versionName\":\"9.1\",\"versionDesc\":\"Faster\",\"versionUrl\":\"http://dl.example/app-9.1.apk\"}]}";

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    SplashActivity offered() throws Exception {
        AppSettings.setUserPrivacy(1);
        answer("/check/version", UPDATE);
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    @Test
    public void onWifiDownloadsThenInstallsAfterThePermission() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = offered();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_install).performClick();
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = Long.parseLong(AppSettings.getString("sp_last_version_donwload_id"));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("http://dl.example/app-9.1.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("yyb-91_new.apk"));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        // installing unknown apps needs the user's grant first
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, asked.requestedPermissions[0]);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult install = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals("com.elmevik.ws.upgrade", install.intent.getData().getAuthority());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void offWifiOpensTheDownloadInTheBrowser() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        SplashActivity splash = offered();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_install).performClick();
        Intent browse = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://dl.example/app-9.1.apk", browse.getDataString());
        assertTrue(AppSettings.getString("sp_last_version_donwload_id") == null);
    }
}
