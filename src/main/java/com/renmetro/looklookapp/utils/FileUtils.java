package com.renmetro.looklookapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {

    /**
     * The file behind a file:// URL, a plain path, or a content:// URL of a MediaStore row.
     * Throws FileNotFoundException when there is no such file.
     */
    public static File getFile(Context context, Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if ("content".equals(uri.getScheme())) {
            path = null;
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            }
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return new File(path);
    }

    /** A new, empty file with this extension in the public Pictures folder. */
    public static File getOutputImageFile(String ext) {
        return newFile(Environment.DIRECTORY_PICTURES, "IMG_", ext);
    }

    /** A new, empty file with this extension in the public Movies folder. */
    public static File getOutputVideoFile(String ext) {
        return newFile(Environment.DIRECTORY_MOVIES, "VID_", ext);
    }

    private static File newFile(String type, String prefix, String ext) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        dir.mkdirs();
        try {
            return File.createTempFile(prefix, "." + ext, dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a file in " + dir, e);
        }
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
