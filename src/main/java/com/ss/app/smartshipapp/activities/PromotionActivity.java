/*
 * Hosts the promotion screen, inflating its layout and setting the centred action bar title from a
 * string resource.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.base.BaseActivity;

public class PromotionActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		setTextCenter(getString(R.string.khuyen_mai));
	}
}
