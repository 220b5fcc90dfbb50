package com.ss.app.smartshipapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ss.app.smartshipapp.custom.ProgressHUD;

/**
 * AsyncTask that shows the progress HUD while it runs (when showProgress is true). Subclasses call
 * super in onPreExecute and onPostExecute.
 */
public abstract class AsyncCallerTask extends AsyncTask<Object, Void, Object> {
    private final Context mContext;
    private final boolean mShowProgress;
    private ProgressHUD mProgressHUD;

    public AsyncCallerTask(Context context, boolean showProgress) {
        mContext = context;
        mShowProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // A dialog needs a live activity window.
        if (mShowProgress && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mProgressHUD = ProgressHUD.show(mContext, null, true, false, null);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
        mProgressHUD = null;
    }
}
