/*
 * Fragment counterpart of BaseActivity. onActivityCreated runs once the fragment's view exists; it
 * stores the activity as mContext, fetches SpUtil and then runs the four setup steps. The helpers
 * below rely on mContext and on getView(), so they work only from that point on.
 */
package com.calleno.ui.base;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.calleno.R;
import com.calleno.util.SpUtil;

/**
 * Base of the tab pages. The four steps run from onActivityCreated, when getView() is there.
 */
public abstract class BaseFragment extends Fragment {

	protected Context mContext;
	protected SpUtil mSpUtil;

	private ProgressDialog mProgressDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext and mSpUtil are set before the steps so that subclasses can use them there.
		mContext = getActivity();
		mSpUtil = SpUtil.getInstance(mContext);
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
		((TextView) getView().findViewById(R.id.tv_title)).setText(title);
	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	public void toShowProgressMsg(String msg) {
		// Created on first use and reused; only the message changes.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	public void toCloseProgressMsg() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
