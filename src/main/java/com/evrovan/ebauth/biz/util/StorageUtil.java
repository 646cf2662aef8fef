/*
 * Picks the app's cache root, using the external cache when Android provides one and otherwise the
 * internal cache. It creates a profiles_ebauthself log directory under that root and trims the
 * directory to a given number of entries. Every path helper goes through getCacheDirPath, and the
 * disk-touching methods first ask hasEnoughSpace for 5 MB. Because that method returns true in
 * every case, their early returns are not taken.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageUtil {

    public static String separator = "/";

    public static String TAG ="c";

    /**
     * 计算外部存储剩余空间（MB）并与size比较，目前比较结果不影响返回值
     *
     * @param size 需要的空间（MB）
     * @return 始终返回true
     */
    public static boolean hasEnoughSpace(int size) {
        boolean flag = true;
        long availableSpare = 0;
        int r = 0;
        long xMB = 1024 * 1024;
        //首先判断是否有sdcard
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdcard = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(sdcard);
            // Block size and count are held as longs so their product cannot overflow int.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Integer division truncates, e.g. 1000 available blocks of 4096 bytes is 4096000
            // bytes, which becomes 3 MB.
            availableSpare = (availableBlocks * blockSize) / xMB;  // 单位：MB
            Log.d("剩余空间", "availableSpare = " + availableSpare);
            r = availableSpare < size ? -1 : ((availableSpare == size) ? 0 : 1);
        }
        return flag;
    }

    /**
     * @return 缓存根目录路径（以/结尾）
     */
    public static String getCacheRoot(Context context) {
        // The trailing separator lets callers append a name directly, as getProfilePath does.
        return getCacheDirPath(context) + separator;
    }

    /**
     * 从Android开始的相对路径加上profiles_ebauthself
     */
    public static String getSelfFilePath(Context context) {
        String tmppath=getCacheRoot(context                                       );
        String root = Environment.getExternalStorageDirectory().getPath() + separator;
        Log.d(TAG, "getSelfFilePath"+tmppath
                +"profiles_ebauthself");
        // Strips the external storage root so the result is relative to it. For example, a cache
        // root of /storage/x/Android/data/p/cache/ with root /storage/x/ gives
        // Android/data/p/cache/profiles_ebauthself, while an internal cache path is returned whole
        // with the suffix.
        return (tmppath.startsWith(root) ? tmppath.substring(root.length()) : tmppath)
                + "profiles_ebauthself";
    }
    /**
     * 缓存根目录下的profiles_ebauthself日志目录
     */
    public static String getProfilePath(Context context) {
        Log.d(TAG, "getSelfFilePath2"+getCacheRoot(context)+"profiles_ebauthself");
        return getCacheRoot(context) + "profiles_ebauthself";
    }


    /**
     * 创建缓存根目录和自有文件目录
     */
    public static void ensureDirs(Context context) {
        if(!hasEnoughSpace(5)){
            return;
        }
        File file = null;
        file = new File(getCacheRoot(context));
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(getProfilePath(context));
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    /**
     * Returns the absolute path to the application specific cache directory
     * on the filesystem. These files will be ones that get deleted first when the
     * device runs low on storage.
     *
     * @param context
     * @return the absolute path to the application specific cache directory
     * on the filesystem, or the internal cache dir if the external cache dir is unavailable
     */

    public static String getCacheDirPath(Context context) {
        //优先查找手机卡空间，如果手机卡空间不够，则返回到手机自身空间
        if(!hasEnoughSpace(5)){
            return context.getCacheDir().getAbsolutePath();
        }
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache is then used.
        if (context.getExternalCacheDir() != null) {
            return context.getExternalCacheDir().getAbsolutePath();
        }
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * 递归删除文件和文件夹
     *
     * @param file 要删除的根目录
     */
    public static void deleteRecursively(File file) {
        // A file is deleted at once. A directory has its children removed first, because
        // File.delete fails on a non-empty directory.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be listed; as with an empty
            // directory, only the directory itself is then deleted.
            if (childFile == null || childFile.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < childFile.length; i++) {
                    deleteRecursively(childFile[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * 修剪日志文件,最多保留trimSmartFileNumber个文件
     *
     * @param context
     */
    public static boolean trimLogFiles(Context context, int trimSmartFileNumber) {
        if(!hasEnoughSpace(5)){
            return false;
        }
        File profilePath = new File(getProfilePath(context));
        if(profilePath.isDirectory()) {
            // An empty log directory counts as having nothing to trim and returns false.
            if (0 >= profilePath.listFiles().length) {
                Log.e(TAG, "ebauth log file does not exist");
                return false;
            }
            // Entries past the first trimSmartFileNumber in sortFiles order are deleted. For
            // example, files log_1, log_2 and log_3 with a limit of 2 sort as log_3, log_2, log_1,
            // and only log_1 is removed. Directories sort ahead of files, so they are kept before
            // any file.
            if (profilePath.listFiles().length > trimSmartFileNumber) {
                List<File> fileList = sortFiles(profilePath.listFiles());
                List<File> deleteList = new ArrayList<File>();
                for (int i = trimSmartFileNumber; i < fileList.size(); i++) {
                    deleteList.add(fileList.get(i));
                }


                for (File file : deleteList) {
                    Log.i(TAG, "ebauth log file  delete:" + file.getName());
                    deleteRecursively(file);
                }
            }
            Log.i(TAG, "ebauth log file  exist");
            return true;
        }
        else{
            Log.e(TAG, "ebauth log file dir does not exist2");
            return false;
        }
    }



    /**
     * Sorts through Arrays.asList, so the returned list is backed by the given array and that
     * array is reordered too.
     */
    public static List<File> sortFiles(File[] files) {
        List<File> list = Arrays.asList(files);
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile()) {
                    return -1;
                }
                if (o1.isFile() && o2.isDirectory()) {
                    return 1;
                }

                // The reversed operands give descending name order, so names that embed a sortable
                // timestamp put the newest first.
                return o2.getName().compareTo(o1.getName());
            }
        });
        return list;
    }

}
