/*
 * Small filesystem helpers: an existence check, recursive emptying and deletion of folders,
 * extension parsing, and a recursive walk that collects every regular file under a root.
 * deleteFolder relies on clearFolder to empty a folder first, because File.delete cannot remove a
 * directory that still has entries.
 */
package com.library.utilities;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static boolean exists(String path){
        File file = new File(path);
        return file.exists();

    }

    public static boolean deleteFolder(String path){
        // Succeeds when clearing worked and the folder is gone afterwards, whether deleted here or
        // already absent.
        return clearFolder(path) && (new File(path).delete() || !new File(path).exists());
    }

    public static boolean clearFolder(String path) {
        try {
            File rootFolder = new File(path);
            // A plain file path is simply deleted, so clearFolder also works on a single file.
            if (rootFolder.isFile()) {
                return rootFolder.delete();
            }
            // check if it's a folder
            boolean cleared = true;
            // listFiles returns null for a missing or unreadable path; then nothing is deleted and
            // true is returned.
            File[] files = rootFolder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.isFile()) {
                        // Subfolders are emptied first so the delete below can remove them; &=
                        // keeps going after a failure but remembers it in the result.
                        cleared &= clearFolder(file.getPath());
                    }
                    cleared &= file.delete();
                }
            }
            return cleared;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getExtension(String path) {
        String ext = "";
        int index = path.lastIndexOf('.');
        // The dot must come after the last separator. For "a.b/c", the dot at 1 is before the
        // slash at 3, so the result is ""; for "dir/x.tar.gz" it is "gz".
        int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

        if (index > p) {
            ext = path.substring(index + 1);
        }
        return ext;
    }

    public static void scanFolder(File file, List<File> fileList){
        // A list created here is local, so files found after passing null never reach the caller;
        // pass a list to receive the results.
        if(fileList == null){
            fileList = new ArrayList<>();
        }
        try {
            if (file != null) {
                if (file.isDirectory()) {
                    Log.d("FILE_UTILS", file.getPath());
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            scanFolder(child, fileList);
                        }
                    }
                } else {
                    fileList.add(file);
                    Log.d("FILE_UTILS", file.getPath());
                }
            }else{
                Log.d("FILE_UTILS", "file is null");
            }
        }catch (Exception e){
            // An exception ends the walk from this entry only; files already added stay in the
            // list.
            if(file != null) {
                Log.d("FILE_UTILS", "something went wrong with: " + file.toString());
            }
        }
    }

}
