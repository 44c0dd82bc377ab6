/*
 * Returns an id generated once per installation. On first use a random UUID is written to a file
 * in the app's private files directory, and on every later process start it is read back from that
 * file. The value is cached in a static field, and the synchronized getter makes concurrent first
 * calls create and read the file only once.
 */
package com.velrario.skydialer.favourites;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String installationId;

    public synchronized static String getInstallationId(Context context)
    {
        if(installationId == null)
        {
            File installationFile = new File(context.getFilesDir(),
                    "INSTALLATION");

            try {
                if (!installationFile.exists())
                    createInstallationFile(installationFile);
                installationId = readInstallationId(installationFile);
            } catch (Exception ex)
            {
                // Any failure is rethrown unchecked and the cache stays null, so the next call
                // tries again.
                throw new RuntimeException(ex);
            }
        }

        return installationId;
    }

    private static String readInstallationId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes;
        try {
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            f.close();
        }
        // The whole file content is the id, decoded with the platform default charset.
        return new String(bytes);
    }

    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A partial file would be read back later as the id.
            installation.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
