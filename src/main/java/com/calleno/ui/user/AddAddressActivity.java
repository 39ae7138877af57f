/*
 * Form for creating a new delivery address or editing an existing one, chosen by whether an
 * Address arrives in the "address" extra. In edit mode the fields are prefilled, and the request
 * sends code 5 with the address id instead of code 7. The area is not typed; it is picked in
 * SelectAreaActivity and kept in mArea. On submit every field is checked, and only after the
 * server reports success does the screen build an Address from the entered values, return it with
 * RESULT_OK and finish.
 */
package com.calleno.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.Address;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.SelectAreaActivity;
import com.calleno.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AddAddressActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	protected static final String TAG = AddAddressActivity.class.getSimpleName();
	private static final int REQUEST_SELECT_AREA = 1000;
	
	private EditText etName;
	private LinearLayout llCityArea;
	private TextView tvCityArea;
	private EditText etAddress;
	private EditText etPhone;
	private TextView btnCommit;
	/**
	 * Null means create mode. Set once in onInit and read by the title, the prefill, the request
	 * code and the result.
	 */
	private Address mAddress;
	/**
	 * The only source of the area value. checkArea and the request read this field, never
	 * tvCityArea, so it must be set both from the edited address and from the picker result.
	 */
	private String mArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
	}

	@Override
	public void onInit() {
		Intent intent = getIntent();
		if(intent != null) {
			mAddress = (Address) intent.getSerializableExtra("address");
		}
		if(mAddress == null) {
			setTitle("新增地址");
		} else {
			setTitle("修改地址");
		}
		setUp();
	}

	@Override
	public void onFindViews() {
		etName = (EditText) findViewById(R.id.et_name);
		llCityArea = (LinearLayout) findViewById(R.id.ll_city_area);
		tvCityArea = (TextView) findViewById(R.id.tv_city_area);
		etAddress = (EditText) findViewById(R.id.et_address);
		etPhone = (EditText) findViewById(R.id.et_phone);
		btnCommit = (TextView) findViewById(R.id.tv_action);
	}

	@Override
	public void onInitViewData() {
		findViewById(R.id.iv_action).setVisibility(View.GONE);
		btnCommit.setVisibility(View.VISIBLE);
		btnCommit.setText("确定");
		if(mAddress != null) {
			mArea = mAddress.area;
			etName.setText(mAddress.user_name);
			tvCityArea.setText(mAddress.area);
			etAddress.setText(mAddress.address);
			etPhone.setText(mAddress.telephone);
		}
	}

	@Override
	public void onBindListener() {
		llCityArea.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		etName.setOnFocusChangeListener(this);
		etAddress.setOnFocusChangeListener(this);
		etPhone.setOnFocusChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_city_area:
			toSelectCityArea();
			break;
		case R.id.tv_action:
			// && stops at the first failing check, so only one toast shows at a time. With an
			// empty name and an empty phone, only the name prompt appears and the phone is not
			// checked.
			if(checkName() && checkArea() && checkAddress() && checkPhone()) {
				requestAddAddress();
			}
			break;
		default:
			break;
		}
	}
	
	private void toSelectCityArea() {
		Intent intent = new Intent();
		intent.setClass(this, SelectAreaActivity.class);
		startActivityForResult(intent, REQUEST_SELECT_AREA);
	}
	
	public String getName() {
		return etName.getText().toString();
	}
	
	private boolean checkName() {
		String name = getName();
		boolean check = false;
		if(TextUtils.isEmpty(name)) {
			showToast("请输入姓名");
		} else {
			check = true;
		}
		return check;
	}
	
	private boolean checkArea() {
		boolean check = false;
		if(TextUtils.isEmpty(mArea)) {
			showToast("请选择区域");
		} else {
			check = true;
		}
		return check;
	}
	
	private boolean checkAddress() {
		String address = getAddress();
		boolean check = false;
		if(TextUtils.isEmpty(address)) {
			showToast("请输入地址");
		} else {
			check = true;
		}
		return check;
	}
	
	private boolean checkPhone() {
		String phone = getPhone();
		boolean check = false;
		if(TextUtils.isEmpty(phone)) {
			showToast("请输入电话");
		} else {
			check = true;
		}
		return check;
	}
	
	public String getPhone() {
		return etPhone.getText().toString();
	}
	
	public String getAddress() {
		return etAddress.getText().toString();
	}
	
	private void requestAddAddress() {
		final String name = getName();
		final String address = getAddress();
		final String phone = getPhone();
		String tag = "tag_request_add_address";
		NetRequest.getInstance(this).get(new Callback() {
			
			@Override
			public void onSuccess(BaseResponse response) {
				if(mAddress == null) {
					showToast("新增地址成功");
				} else {
					showToast("修改地址成功");
				}
				// The city comes from mSpUtil rather than the form. Name, address and phone are
				// the copies taken when submit was pressed.
				Address addr = new Address(name, address, phone, mSpUtil.getCityName(), mArea);
				if(mAddress != null) {
					// Keeping the id lets the list screen find and update the matching entry in
					// place, and its owner id stays. A new address goes back without an id.
					addr.id = mAddress.id;
					addr.u_id = mAddress.u_id;
				}
				Intent data = new Intent();
				data.putExtra("address", addr);
				setResult(Activity.RESULT_OK, data);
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
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				if(mAddress == null) {
					// Create sends no id. Edit sends the existing id as a decimal string so the
					// server knows which record to change.
					params.put("code", "7");
				} else {
					params.put("code", "5");
					params.put("id", Long.toString(mAddress.id));
				}
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("hardware", "1");
				// City, area, username and address go through Utils.encode; the telephone is sent
				// as typed.
				params.put("city", Utils.encode(mSpUtil.getCityName()));
				params.put("area", Utils.encode(mArea));
				params.put("username", Utils.encode(getName()));
				params.put("address", Utils.encode(getAddress()));
				params.put("telephone", getPhone());
				return params;
			}
			
			@Override
			public void onFailed(String msg) {
				
			}
		}, tag);
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		// On focus, the cursor moves to the end of the text, so typing into a prefilled field in
		// edit mode adds to the existing value instead of inserting at the start.
		if(focus && view instanceof EditText) {
			EditText et = (EditText) view;
			Selection.setSelection(et.getEditableText(), et.getEditableText().length());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three conditions must hold, and an empty area in the result is ignored, so a
		// cancelled or blank pick keeps the earlier choice.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_AREA && data != null) {
			String area = data.getStringExtra("area");
			if(!TextUtils.isEmpty(area)) {
				mArea = area;
				tvCityArea.setText(mArea);
			}
		}
	}
	
}
