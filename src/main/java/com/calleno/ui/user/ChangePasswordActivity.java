/*
 * Password change screen. The commit button checks the three fields locally and, when they pass,
 * sends the user id with the old and new password to the server. Only a successful reply shows the
 * success prompt and closes the screen; otherwise the screen stays open with the fields kept.
 */
package com.calleno.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calleno.R;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the login password. RESULT_OK is returned only after the server accepts the change.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private Button btnCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
	}

	@Override
	public void onInit() {
		setTitle("修改登录密码");
		setUp();
	}

	@Override
	public void onFindViews() {
		etPassword = (EditText) findViewById(R.id.et_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		btnCommit = (Button) findViewById(R.id.btn_commit);
	}

	@Override
	public void onInitViewData() {
	}

	@Override
	public void onBindListener() {
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			// The fields are read untrimmed, so spaces count as characters.
			String password = etPassword.getText().toString();
			String newPassword = etNewPassword.getText().toString();
			String confirmPassword = etConfirmPassword.getText().toString();
			// The checks run top to bottom and only the first failure is reported. For example,
			// new "abc" with confirm "abd" passes the empty checks and stops at the mismatch.
			if (TextUtils.isEmpty(password)) {
				showToast("请输入原密码");
			} else if (TextUtils.isEmpty(newPassword)) {
				showToast("请输入新密码");
			} else if (TextUtils.isEmpty(confirmPassword)) {
				showToast("请确认新密码");
			} else if (!newPassword.equals(confirmPassword)) {
				showToast("两次输入的新密码不一致");
			} else {
				// Only the old and new passwords are sent; the confirmation is checked here and
				// never leaves the screen.
				requestChangePassword(password, newPassword);
			}
			break;
		default:
			break;
		}
	}

	private void requestChangePassword(final String password, final String newPassword) {
		String tag = "tag_request_change_password";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				showToast("修改密码成功");
				// RESULT_OK is set only here, so a caller sees success only after the server has
				// replied.
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在提交...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public void onFailed(String msg) {

			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "UserAccountServlet");
				params.put("code", "3");
				params.put("hardware", "1");
				// uid is empty when no user is logged in.
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("oldPassword", password);
				params.put("newPassword", newPassword);
				return params;
			}
		}, tag);
	}

}
