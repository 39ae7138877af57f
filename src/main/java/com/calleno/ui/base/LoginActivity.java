/*
 * Login screen. A tap on the login button checks the two fields and, if both are filled, sends the
 * phone number and password to the server. A parsed user is written to SpUtil, which also marks
 * the session as logged in, and the screen then closes with RESULT_OK.
 */
package com.calleno.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.calleno.R;
import com.calleno.bean.User;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Login with phone and password. On success the user is stored in SpUtil and RESULT_OK is returned.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone;
	private EditText etPassword;
	private Button btnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	@Override
	public void onInit() {
		setTitle("登录");
		setUp();
	}

	@Override
	public void onFindViews() {
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnLogin = (Button) findViewById(R.id.btn_login);
	}

	@Override
	public void onInitViewData() {
	}

	@Override
	public void onBindListener() {
		btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The phone number is trimmed but the password is kept as typed, so leading or
			// trailing spaces are part of it.
			final String phone = etPhone.getText().toString().trim();
			final String password = etPassword.getText().toString();
			// The checks run in order and only the first empty field is reported; nothing is sent
			// until both fields are filled.
			if (TextUtils.isEmpty(phone)) {
				showToast("请输入手机号");
			} else if (TextUtils.isEmpty(password)) {
				showToast("请输入密码");
			} else {
				requestLogin(phone, password);
			}
			break;
		default:
			break;
		}
	}

	private void requestLogin(final String phone, final String password) {
		String tag = "tag_request_login";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				User user = response.getResponse(new TypeToken<User>(){});
				// When the reply does not parse into a user, nothing is stored and the screen
				// stays open.
				if (user != null) {
					mSpUtil.setUser(user);
					mSpUtil.setMobile(user.telephone);
					mSpUtil.setAvatar(user.uImg);
					// The stored name comes from the reply's "username" value, not from the User
					// object.
					mSpUtil.setName(response.getSimpleDataStr("username"));
					showToast("登录成功");
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在登录...");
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
				params.put("code", "2");
				params.put("hardware", "1");
				params.put("telephone", phone);
				params.put("password", password);
				return params;
			}
		}, tag);
	}

}
