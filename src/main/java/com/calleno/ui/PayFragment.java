/*
 * Shows the checkout tab. A scan-to-pay row opens the QR capture screen for a result, and the
 * action icon is wired to the payment record screen, though that icon is kept invisible.
 */
package com.calleno.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calleno.R;
import com.calleno.ui.base.BaseFragment;
import com.calleno.zxing.CaptureActivity;

public class PayFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request code that startActivityForResult passes to the scanner.
	 */
	private static final int CODE_SCAN_QR_CODE = 1000;// 二维码支付

	private ImageView ivPayRecord;
	private LinearLayout llScanPay;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_pay, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onInit() {

	}

	@Override
	public void onFindViews() {
		View v = getView();
		setTitle("结账");
		ivPayRecord = (ImageView) v.findViewById(R.id.iv_action);
		llScanPay = (LinearLayout) v.findViewById(R.id.ll_scan_pay);
	}

	@Override
	public void onInitViewData() {
		// An INVISIBLE view keeps its space but takes no taps, so as long as this holds, the
		// iv_action case in onClick cannot fire.
		ivPayRecord.setVisibility(View.INVISIBLE);
		ivPayRecord.setImageResource(R.drawable.ic_pay_record);
	}

	@Override
	public void onBindListener() {
		ivPayRecord.setOnClickListener(this);
		llScanPay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_scan_pay:
			toScanPay();
			break;
		case R.id.iv_action:
			toPayRecord();
			break;
		default:
			break;
		}
	}

	private void toScanPay() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CaptureActivity.class);
		// CLEAR_TOP means that if a capture screen is already in the task, the screens above it
		// are closed and it is reused instead of a second one being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, CODE_SCAN_QR_CODE);
	}

	private void toPayRecord() {
		Intent intent = new Intent(getActivity(), PayRecordActivity.class);
		startActivity(intent);
	}

}
