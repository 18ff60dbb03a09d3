/*
 * Maps string keys to files in one cache directory chosen at construction: a "BlackList" folder on
 * external storage when it is mounted, otherwise the app's cache dir. fileFor only builds a path
 * and creates nothing, and clear deletes the directory's entries.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
            // Use external storage when mounted, otherwise the app's cache dir
            if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED))
                    cacheDir = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "BlackList");
            else
                    cacheDir = context.getCacheDir();
            // The result of mkdirs is ignored, so if creation fails, later writes into the
            // directory fail.
            if (!cacheDir.exists())
                    cacheDir.mkdirs();
    }

    public File fileFor(String url) {
            // Files are named after the key's hash code
            String filename = String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);
            return f;

    }

    public void clear() {
            // listFiles returns null when the directory is missing or unreadable. Deletion results
            // are ignored, and a subdirectory that still holds files is not removed.
            File[] files = cacheDir.listFiles();
            if (files == null) {
                    return;
            }
            for (File f : files) {
                    f.delete();
            }
    }

}
