/*
 * Copies a path from the app's assets into a folder on disk, recursing through asset subfolders.
 * copyFileOrDir decides between file and folder and creates each matching directory before
 * descending, while copyFile streams one asset out. The result mirrors the asset path beneath
 * destFolder.
 */
package com.library.utilities;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {
    public static void copyFileOrDir(Context context, String path, String destFolder) throws Exception {
        AssetManager assetManager = context.getAssets();
        String assets[] = assetManager.list(path);
        // AssetManager.list gives an empty array for a plain file, so an empty listing is handled
        // as a single file to copy.
        if (assets.length == 0) {
            copyFile(context, path, destFolder);
        } else {
            String fullPath = destFolder + "/" + path;
            File dir = new File(fullPath);
            // mkdir makes only one level, so destFolder must already exist; deeper levels get
            // their parents from earlier steps of the recursion.
            if (!dir.exists())
                dir.mkdir();
            for (int i = 0; i < assets.length; ++i) {
                copyFileOrDir(context, path + "/" + assets[i], destFolder);
            }
        }
    }

    private static void copyFile(Context context, String path, String destFolder) throws Exception {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        // The first failure is held and rethrown only after both streams are closed, so cleanup
        // always runs before the caller sees the error; errors while closing are only printed.
        Exception error = null;
        try {
            in = assetManager.open(path);
            String newFileName = destFolder + "/" + path;
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (Exception e) {
            error = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
