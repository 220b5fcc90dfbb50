/*
 * Writes a bitmap as a PNG file, set up through chained setters. setExternal chooses the public
 * Pictures folder over the app's private files folder, and setFileName sets the name, which
 * defaults to image.png. isExternalStorageWritable lets callers check external storage before
 * choosing it.
 */
package com.ss.app.smartshipapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as PNG into the public Pictures folder (external) or the app's files folder.
 */
public class ImageSaver {
    private final Context mContext;
    private String mFileName = "image.png";
    private boolean mExternal;

    public ImageSaver(Context context) {
        mContext = context;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public ImageSaver setExternal(boolean external) {
        mExternal = external;
        return this;
    }

    public ImageSaver setFileName(String fileName) {
        mFileName = fileName;
        return this;
    }

    /** true when the file was written. */
    public boolean save(Bitmap bitmap) {
        File dir = mExternal ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : mContext.getFilesDir();
        // The folder is created when missing; if that fails, or no folder is returned, nothing is
        // written and save reports false.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // An existing file of the same name is overwritten, so repeated saves under the
            // default name keep only the last image.
            out = new FileOutputStream(new File(dir, mFileName));
            // PNG is lossless, so the quality value 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
