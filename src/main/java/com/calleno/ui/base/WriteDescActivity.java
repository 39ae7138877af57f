/*
 * A single text editor with two modes, chosen by the "from" extra. In remark mode, the title bar's
 * confirm button hands the text back to the caller and closes the screen. In feedback mode, the
 * text must be non-blank and is sent to the server, and the screen closes only after a successful
 * reply. A counter under the field follows the length as the user types.
 */
package com.calleno.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a text: an order remark (extra "desc", returned as "desc" with RESULT_OK) or, with
 * extra "from" = "feedback", a feedback sent to the server.
 */
public class WriteDescActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shown as the right side of the counter; for example, 37 typed characters read 37/200.
	 */
	private static final int MAX_SIZE = 200;

	private String mTitle;
	private String mDesc;
	private boolean isFeedback;
	private EditText etDesc;
	private TextView tvSize;
	private TextView btnCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_desc);
	}

	@Override
	public void onInit() {
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("title");
		mDesc = intent.getStringExtra("desc");
		// Any other or missing "from" value gives remark mode.
		isFeedback = "feedback".equals(intent.getStringExtra("from"));
		// An empty or missing title falls back to the default remark title.
		setTitle(TextUtils.isEmpty(mTitle) ? "备注" : mTitle);
		setUp();
	}

	@Override
	public void onFindViews() {
		etDesc = (EditText) findViewById(R.id.et_desc);
		tvSize = (TextView) findViewById(R.id.tv_size);
		btnCommit = (TextView) findViewById(R.id.tv_action);
	}

	@Override
	public void onInitViewData() {
		// The title bar's text button becomes the confirm button, and its icon button is hidden.
		btnCommit.setText("确定");
		btnCommit.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_action).setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mDesc)) {
			etDesc.setText(mDesc);
			// Places the cursor after the prefilled text.
			etDesc.setSelection(mDesc.length());
		}
		// Set once here because the watcher fires only on later changes.
		tvSize.setText(etDesc.length() + "/" + MAX_SIZE);
	}

	@Override
	public void onBindListener() {
		btnCommit.setOnClickListener(this);
		etDesc.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvSize.setText(s.length() + "/" + MAX_SIZE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_action:
			String text = etDesc.getText().toString();
			if (isFeedback) {
				// Whitespace-only feedback is refused, but accepted text is sent untrimmed.
				if (TextUtils.isEmpty(text.trim())) {
					showToast("请输入反馈内容");
				} else {
					requestFeedback(text);
				}
			} else {
				// Remark mode returns the text as typed, even when it is empty.
				Intent data = new Intent();
				data.putExtra("desc", text);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void requestFeedback(final String content) {
		String tag = "tag_request_feedback";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				showToast("感谢您的反馈");
				// The screen closes only after a successful reply, so a failure leaves the typed
				// text in place.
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
				params.put("method", "MypronServlet");
				params.put("code", "14");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("content", Utils.encode(content));
				return params;
			}
		}, tag);
	}

}
