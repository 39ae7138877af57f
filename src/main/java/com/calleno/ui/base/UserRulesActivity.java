/*
 * Shows a fixed text screen whose title and string resource id come from the launching intent.
 * onInit reads the extras before onInitViewData uses them, which the BaseActivity step order
 * guarantees.
 */
package com.calleno.ui.base;

import android.os.Bundle;
import android.widget.TextView;

import com.calleno.R;

/**
 * Shows a fixed text: extra "title" and extra "content", a string resource id.
 */
public class UserRulesActivity extends BaseActivity {

	private String mTitle;
	private int mContentId;
	private TextView tvRules;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_rules);
	}

	@Override
	public void onInit() {
		mTitle = getIntent().getStringExtra("title");
		mContentId = getIntent().getIntExtra("content", 0);
		setTitle(mTitle);
		setUp();
	}

	@Override
	public void onFindViews() {
		tvRules = (TextView) findViewById(R.id.tv_rules);
	}

	@Override
	public void onInitViewData() {
		// A missing "content" extra reads as 0, and the text view then keeps whatever the layout
		// gives it.
		if (mContentId != 0) {
			tvRules.setText(getString(mContentId));
		}
	}

	@Override
	public void onBindListener() {
	}

}
