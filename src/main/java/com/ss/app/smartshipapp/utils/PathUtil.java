package com.ss.app.smartshipapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class PathUtil {
    /**
     * File path of a picked image: a file Uri gives its path, a content Uri the provider's _data
     * column; null when neither is known.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
