/*
 * Lists the cancel reasons of the user held in CommonData and adds one extra row at the end,
 * labelled R.string.khac, whose free-text field shows only while that row is selected. The host
 * sets the selection with setmSelectReason, which redraws the rows, and supplies an EditText
 * through setmEditText. getReason then returns the listed reason for a selected index inside the
 * array, or that EditText's text for any other index. Nothing is selected at first, because the
 * index starts at -1.
 */
package com.ss.app.smartshipapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.objects.CommonData;

public class ListCancelOrderReasonAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mReasons;
    /**
     * Selected row: -1 means none, 0 to mReasons.length-1 are listed reasons, and mReasons.length
     * is the extra free-text row.
     */
    private int mSelectReason;
    /**
     * Supplied by the caller and separate from the per-row field inflated in getView; getReason
     * reads only this one.
     */
    private EditText mEditText;

    @Override
    public int getCount() {
        // One row per reason plus the extra row: with 3 reasons there are 4 rows, positions 0 to 2
        // for the reasons and 3 for the free-text row.
        return mReasons.length + 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setmEditText(EditText mEditText) {
        this.mEditText = mEditText;
    }

    public void setmSelectReason(int mSelectReason) {
        this.mSelectReason = mSelectReason;
        notifyDataSetChanged();
    }

    /**
     * Until an EditText has been supplied the result stays empty, even when a listed reason is
     * selected. Any index outside 0 to length-1, including -1 and the extra row, yields the typed
     * text. With 3 reasons, index 1 returns mReasons[1] and index 3 returns the EditText content.
     */
    public String getReason() {
        String result = "";
        if (mEditText != null) {
            if (mSelectReason < 0 || mSelectReason >= mReasons.length) {
                result = mEditText.getText().toString();
            } else {
                result = mReasons[mSelectReason];
            }
        }

        return result;
    }
    public ListCancelOrderReasonAdapter(Context context) {
        mContext = context;
        // The reasons are read from the user loaded in CommonData, so that user must be set before
        // this adapter is built.
        mReasons = CommonData.getInstance().getUser().getCancelReasons();
        mSelectReason = -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.pop_up_cancel_reason_item,
                    parent, false);
        }
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_check_reason);
        EditText editText = (EditText) view.findViewById(R.id.textReason);

        if (i < mReasons.length) {
            final String reason = mReasons[i];

            editText.setVisibility(View.GONE);
            radioButton.setText(reason);
        } else {
            radioButton.setText(R.string.khac);
        }

        radioButton.setChecked(i == mSelectReason);
        // The field is shown only on the extra row, and only while that row is selected. Every
        // other case hides it, which also resets a recycled row that showed it before.
        if (mSelectReason == mReasons.length && mSelectReason == i) {
            editText.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.GONE);
        }
        return view;
    }
}
