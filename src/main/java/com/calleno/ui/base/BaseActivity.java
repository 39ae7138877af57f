/*
 * Base screen that every activity here extends. onCreate fetches the shared SpUtil, and the
 * overridden setContentView then runs the four setup steps, so subclasses must call setContentView
 * after super.onCreate. It also supplies the title bar helpers, the toasts and one reusable
 * progress dialog, which is closed again in onDestroy.
 */
package com.calleno.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calleno.R;
import com.calleno.util.SpUtil;

/**
 * Base of every screen. Right after setContentView the four steps run in order: onInit,
 * onFindViews, onInitViewData, onBindListener.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Set in onCreate, before a subclass calls setContentView, so the four steps can already read
	 * it.
	 */
	protected SpUtil mSpUtil;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpUtil = SpUtil.getInstance(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Runs first so that the steps can find views in the new layout.
		super.setContentView(layoutResID);
		onInit();
		onFindViews();
		onInitViewData();
		onBindListener();
	}

	public abstract void onInit();

	public abstract void onFindViews();

	public abstract void onInitViewData();

	public abstract void onBindListener();

	public void setTitle(String title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}

	/**
	 * Shows the back arrow of the title bar; a tap closes the screen.
	 */
	public void setUp() {
		View up = findViewById(R.id.iv_up);
		up.setVisibility(View.VISIBLE);
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public Activity getActivity() {
		return this;
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void showToastShort(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void toShowProgressMsg(String msg) {
		// One dialog per screen is created on first use and reused; later calls only change its
		// message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(msg);
		// No dialog is shown on a screen that is already finishing.
		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void toCloseProgressMsg() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes away so that no dialog outlives the screen.
		toCloseProgressMsg();
		super.onDestroy();
	}
}
