/*
 * Screen for changing the user's name: onFindViews binds the name field and the shared action
 * button, and onInitViewData fills the field with the name stored in mSpUtil. Tapping the button
 * runs checkName, and only if that passes does requestUpdateName send the name to the server. On
 * success the new name is written back to mSpUtil, RESULT_OK is set and the screen closes.
 * onInitViewData and onBindListener use fields that onFindViews assigns, so onFindViews has to run
 * before them.
 */
package com.calleno.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SetNameActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener{
	protected static final String TAG = SetNameActivity.class.getSimpleName();
	private EditText etName;
	private TextView btnCommit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_name);
	}
	@Override
	public void onInit() {
		setTitle("修改用户名");
		setUp();
	}
	
	@Override
	public void onFindViews() {
		etName = (EditText) findViewById(R.id.et_name);
		btnCommit = (TextView) findViewById(R.id.tv_action);
	}

	@Override
	public void onInitViewData() {

		// The title bar's text action is shown as the confirm button, and the icon action beside
		// it is hidden.
		btnCommit.setText("确定");
		btnCommit.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_action).setVisibility(View.GONE);
		etName.setText(mSpUtil.getName());
	}
	
	
	@Override
	public void onBindListener() {
		etName.setOnFocusChangeListener(this);
		btnCommit.setOnClickListener(this);
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus && view instanceof EditText) {
			EditText et = (EditText)view;
			// Moves the cursor to the end of the existing text when the field gains focus, so
			// typing adds to the current name.
			Selection.setSelection(et.getEditableText(), et.getEditableText().length());
		}
	}
	

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_action:
			if (checkName()) {
				requestUpdateName();
			}
			break;

		}

	}
	private void requestUpdateName() {
		// The name is taken once, when the request starts. The saved name then matches what was
		// sent even if the field is edited while the request runs.
		final String name = getName();
		String tagRequestUpdateName = "tag_request_update_name";
		Callback callback = new Callback() {
			@Override
			public void onSuccess(BaseResponse response) {
				showToast("修改用户名成功");
				// The name is stored locally only after the server reports success, so a failed
				// request leaves the old name in place.
				mSpUtil.setName(name);
				setResult(Activity.RESULT_OK);
				finish();
			}
			@Override
			public void onPreExecute() {
				SetNameActivity.this.toShowProgressMsg("正在提交...");
			}
			@Override
			public void onFinished() {
				SetNameActivity.this.toCloseProgressMsg();
			}
			@Override
			public void onFailed(String msg) {

			}
			@Override
			public Map<String, String> getParams() {
				HashMap<String, String>map = new HashMap<String, String>();
				map.put("method", "MypronServlet");
				map.put("code", "7");
				// The name is passed through Utils.encode, and the user id comes from local
				// preferences.
				map.put("username", Utils.encode(name));
				map.put("uid", mSpUtil.getUserIdStr());
				return map;
			}
		};
		NetRequest.getInstance(this).get(callback, tagRequestUpdateName);
	}
	
	/**
	 * Checks run in order and stop at the first failure, each showing its own toast. For example,
	 * "abc" is not empty but has length 3, so it fails the 4 to 16 range check before the
	 * character check runs.
	 */
	private boolean checkName() {
		String name  = getName();
		if (TextUtils.isEmpty(name)) {
			showToast("请填写用户名");
			return false;
		}else if(name.length()<4||name.length()>16){
			showToast("用户名长度必须在4~16个字符内");
			return false;
		}else if (!Utils.checkUsername(name)){
			showToast("由字母、数字、下划线组成，必须以英文字母开头");
			return false;
		}
		return true;
	}

	public String getName(){
		return etName.getText().toString();
	}
	
}
