/*
 * Provides file helpers for the app-specific external storage folders: deleting and renaming
 * files, locating and checking downloads in the "yyb" folder, and saving a bitmap as a JPEG. The
 * saved JPEG is then registered with the media store and scanner through scanMediaFile.
 * saveBitmapToGallery reports its outcome to the caller's Handler instead of returning it.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.elmevik.ws.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * True only when the path named an existing regular file and delete succeeded; directories and
     * missing paths give false.
     */
    public static boolean deleteFile(String fileUrl) {
        File f = new File(fileUrl);
        return f.exists()
                && f.isFile()
                && f.delete();
    }

    public static File getDownloadFile(String filename) {
        Context ctx = App.requireInstance();
        return new File(ctx.getExternalFilesDir("yyb"), filename);
    }

    /**
     * Checks the same path that getDownloadFile builds and NumberSyncManager.downloadFile saves
     * to, so any file present there counts, whatever its size.
     */
    public static boolean isDownloaded(String fileName) {
        File fp = getDownloadFile(fileName);
        if (fp.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the new File only on success; for a null or missing file, an unchanged name, an
     * existing target or a failed renameTo the argument itself comes back, so comparing the result
     * with the argument tells whether a rename happened.
     */
    public static File renameFile(File file, String newName) {
        if (file == null) {
            return file;
        }

        if (!file.exists()) {
            return file;
        }
        if (newName.equals(file.getName())) {
            return file;
        }
        File toFile = new File(file.getParent() + File.separator + newName);
        if (!toFile.exists() && file.renameTo(toFile)) {
            return toFile;
        }
        return file;
    }

    /**
     * 把图片保存到系统相册
     */
    public static void saveBitmapToGallery(Context context, Bitmap bitmap, String fileName, Handler handler) {
        // The JPEG is written into the app's own Downloads folder; the scan step afterwards
        // registers it with the media store.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdir();
        }
        //创建图片文件,用于存放保存的图片
        File file = new File(dir, fileName);
        // Write errors are printed and reported with message 3; the scan is then skipped.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);//将bitmap压缩为JPEG格式，质量100
            fos.flush();
            fos.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            fos = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(3);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(3);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            //通知图库更新
            scanMediaFile(context, file, fileName);
            // Message 2 means saved. Message 3 is sent when writing fails or the scan throws
            // FileNotFoundException.
            handler.sendEmptyMessage(2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            //保存失败
            handler.sendEmptyMessage(3);
        }
    }

    public static void scanMediaFile(Context context, File file, String fileName) throws FileNotFoundException {
        //保存图片后发送广播通知系统更新系统的相册信息
        try {
            // Copies the image into the media store; a failure here is only printed, so the
            // broadcast and scan below still run.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); //通知图库更新
            Uri uri = FileProvider.getUriForFile(context, "com.elmevik.ws.upgrade", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(uri);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            context.sendBroadcast(intent);
        }
        // Also asks the scanner service directly for the absolute path, with no MIME types and no
        // completion callback.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
