/*
 * Stores files in a BlackList folder on external storage when that storage is mounted, and
 * otherwise in the app's cache folder, creating the folder if needed. Each file is named by the
 * hash code of a URL string, and clearCache deletes the folder's direct entries.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class BlackListStorage {
    private File cacheDir;

    public BlackListStorage(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(), "BlackList");
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public File getCacheFile(String url) {
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }

    public void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

}
