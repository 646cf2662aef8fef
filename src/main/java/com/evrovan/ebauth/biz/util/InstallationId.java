/*
 * Gives the app a per-install identifier. On first use a random UUID is written to a file named
 * INSTALLATION in the app's private files directory; later calls return that file's content,
 * cached in a static field after the first successful read.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    public static String installationId;

    public synchronized static String getInstallationId(Context context) {
        // If writing or reading throws, the field stays null and the next call tries again.
        if (installationId == null) {
            File installationFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    writeInstallationFile(installationFile);
                }
                installationId = readInstallationFile(installationFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return installationId;
    }

    public static void writeInstallationFile(File installationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installationFile);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String readInstallationFile(File installationFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        // Reads the whole file; a UUID string written by writeInstallationFile is 36 bytes.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
}
