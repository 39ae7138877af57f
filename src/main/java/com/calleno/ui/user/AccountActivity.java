/*
 * Shows the user's name and masked phone number and sends each row's tap to the matching account
 * screen. Name and phone are reread from mSpUtil in every onResume, and the phone result sets
 * isBindedPhone, which later decides which phone screen opens. The pay-password row first asks the
 * server whether a pay password exists, and only then picks the new-password or old-password
 * screen. A successful login-password change returns RESULT_OK to this screen, which passes
 * RESULT_OK on to its own caller and closes.
 */
package com.calleno.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AccountActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CHANGE_PASSWORD = 10001;
	
	private LinearLayout llMyName;
	private TextView tvName;
	private LinearLayout llMyPhone;
	private TextView tvPhone;
	private TextView tvPhoneDesc;
	private LinearLayout llMyPwd;
	/**
	 * Written only in onResume and read by toChangePhone, so a tap always uses the state from the
	 * last time the screen came to the front.
	 */
	private boolean isBindedPhone = false;
	private LinearLayout llMyPayPwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
	}

	@Override
	public void onInit() {
		setTitle("我的账户");
		setUp();
	}

	@Override
	public void onFindViews() {
		llMyName = (LinearLayout) findViewById(R.id.ll_my_name);
		tvName = (TextView) findViewById(R.id.tv_name);
		llMyPhone = (LinearLayout) findViewById(R.id.ll_my_phone);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvPhoneDesc = (TextView) findViewById(R.id.tv_phone_desc);
		llMyPwd = (LinearLayout) findViewById(R.id.ll_my_pwd);
		llMyPayPwd = (LinearLayout) findViewById(R.id.ll_my_pay_pwd);
	}

	@Override
	public void onInitViewData() {
	}

	@Override
	public void onBindListener() {
		llMyName.setOnClickListener(this);
		llMyPhone.setOnClickListener(this);
		llMyPwd.setOnClickListener(this);
		llMyPayPwd.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		// Refreshing here rather than in onInit means a name or phone changed on a screen opened
		// from this one is shown when the user comes back.
		super.onResume();
		tvName.setText(mSpUtil.getName());
		String phone = mSpUtil.getMobile();
		phone = Utils.formatSafetyPhone(phone);
		// The bound text is set first and replaced just below when the formatted phone is empty,
		// so the empty check is made on the output of Utils.formatSafetyPhone, not on the stored
		// value.
		tvPhone.setText("已绑定手机 " + phone);
		if(TextUtils.isEmpty(phone)) {
			isBindedPhone = false;
			tvPhone.setText("未绑定手机");
			tvPhoneDesc.setText("绑定");
		} else {
			isBindedPhone = true;
			tvPhoneDesc.setText("更换");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_my_name:
			toSetName();
			break;
		case R.id.ll_my_phone:
			toChangePhone();
			break;
		case R.id.ll_my_pwd:
			toChangePassword();
			break;
		case R.id.ll_my_pay_pwd:
			requestIsFirstSetPwd();
			break;
		default:
			break;
		}
	}
	
	private void requestIsFirstSetPwd() {
		String tag = "tag_request_is_first_set_pwd";
		NetRequest.getInstance(getActivity()).get(new Callback() {
			
			@Override
			public void onSuccess(BaseResponse response) {
				// optBoolean falls back to true when "data" is missing or cannot be read as a
				// boolean, so that case opens NewPayPwdActivity; {"data":false} opens
				// OldPayPwdActivity.
				boolean isFirstSetPwd = response.getParent().optBoolean("data", true);
				toChangeMyPayPwd(isFirstSetPwd);
			}
			
			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在请求...");
			}
			
			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}
			
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "MypronServlet");
				params.put("code", "11");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				return params;
			}
			
			@Override
			public void onFailed(String msg) {
				
			}
		}, tag);
	}

	private void toChangeMyPayPwd(boolean isFirstSetPwd) {
		Intent intent = new Intent();
		if(isFirstSetPwd) {
			intent.setClass(getActivity(), NewPayPwdActivity.class);
		} else {
			intent.setClass(getActivity(), OldPayPwdActivity.class);
		}
		// The flag goes along as an extra even though the chosen class already reflects it.
		intent.putExtra("isFirstSetPwd", isFirstSetPwd);
		startActivity(intent);
	}

	private void toChangePassword() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChangePasswordActivity.class);
		startActivityForResult(intent, REQUEST_CHANGE_PASSWORD);
	}

	private void toChangePhone() {
		// A bound phone must pass SafetyVerificationActivity first; an unbound one goes straight
		// to ChangePhoneActivity, where the extra is always false.
		if(isBindedPhone) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SafetyVerificationActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ChangePhoneActivity.class);
			intent.putExtra("isBindedPhone", isBindedPhone);
			startActivity(intent);
		}
	}
	
	private void toSetName() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SetNameActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the password change closes this screen; a cancel or any other
		// request code leaves it open.
		if(requestCode == REQUEST_CHANGE_PASSWORD) {
			if(resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	
}
