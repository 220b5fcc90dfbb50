/*
 * Shows a list of external accounts under a fixed title, with the rows supplied by an
 * ExternalAccountAdapter.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ExternalAccountAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;

public class ExternalAccountActivity extends BaseActivity {
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_acount);
        setTextCenter(getString(R.string.tk_ket_noi));
        mListView = (ListView) findViewById(R.id.listAccountView);
        // The adapter gets this activity as its context.
        mListView.setAdapter(new ExternalAccountAdapter(this));
    }
}
