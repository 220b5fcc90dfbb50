/*
 * Base fragment that inflates the layout given by getLayoutId, lets the subclass adjust the action
 * bar in configActionBar, and then has it bind its views in findViews, in that order. It logs its
 * creation through the host BaseActivity and passes progress dialog calls on to that host.
 */
package com.ss.app.smartshipapp.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BaseFragment extends Fragment {
    protected BaseActivity baseActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a BaseActivity host is kept and logs the event; with another host baseActivity stays
        // null, as the progress helpers below allow.
        if (getActivity() instanceof BaseActivity) {
            baseActivity = (BaseActivity) getActivity();
        }
        if (baseActivity != null) baseActivity.logEvent("Fragment", this.getClass().getName(), "Created", FirebaseAnalytics.Event.SELECT_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View parent = inflater.inflate(getLayoutId(), container, false);
        configActionBar();
        findViews(parent);

        return parent;
    }

    protected abstract void findViews(View parent);

    protected abstract int getLayoutId();

    protected void configActionBar() {

    }

    public void showProgressDialog(String message) {
        // With a host that is not a BaseActivity, this call and hideProgressDialog do nothing.
        if (baseActivity != null) {
            baseActivity.showProgressDialog(message);
        }
    }

    public void hideProgressDialog() {
        if (baseActivity != null) {
            baseActivity.hideProgressDialog();
        }
    }
}
