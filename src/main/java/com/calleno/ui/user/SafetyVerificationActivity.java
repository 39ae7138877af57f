/*
 * Checks the user's saved mobile number with an SMS code before opening ChangePhoneActivity. The
 * phone field shows the stored number as formatted by Utils.formatSafetyPhone and cannot be
 * edited. Both the code request and the verification send the unformatted stored number, not the
 * field's text. A successful code request locks the get-code button for a 60-second countdown. A
 * valid commit sends the number and code, and on success opens ChangePhoneActivity and closes this
 * screen.
 */
package com.calleno.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.CountDownTimer;
import com.calleno.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SafetyVerificationActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = SafetyVerificationActivity.class.getSimpleName();
    private EditText etCode, etPhone;
    private Button btnCommit;
    private TextView btnGetCode;
    /**
     * A new timer is made on each successful code request. The button stays disabled during the
     * countdown, so normally only one timer runs at a time.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_verification);
    }

    @Override
    public void onInit() {
        setTitle("安全验证");
        setUp();
    }

    @Override
    public void onFindViews() {
        etCode = (EditText) findViewById(R.id.et_code);
        etPhone = (EditText) findViewById(R.id.et_phone);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        btnGetCode = (TextView) findViewById(R.id.btn_get_code);
    }

    @Override
    public void onInitViewData() {
        String phone = mSpUtil.getMobile();
        phone = Utils.formatSafetyPhone(phone);
        etPhone.setText(phone);
        // The field only displays the number. checkPhone reads this formatted text, and the
        // requests read mSpUtil instead.
        etPhone.setEnabled(false);
    }

    private void startCountDown() {
        btnGetCode.setEnabled(false);
        // Shows the starting count straight away, before the first tick arrives.
        btnGetCode.setText("重新获取(60)");
        btnGetCode.setTextColor(getResources().getColor(R.color.deep_gray));
        btnGetCode.setBackgroundResource(R.drawable.btn_gray);
        // Lasts 60,000 ms and ticks every 1,000 ms. onTick shows whole seconds by integer
        // division, so 42,500 ms left displays 42.
        mTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                btnGetCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Restores the button's enabled text, color and background so the user can request
                // a new code.
                btnGetCode.setEnabled(true);
                btnGetCode.setText("发送验证码");
                btnGetCode.setTextColor(getResources().getColor(R.color.white));
                btnGetCode.setBackgroundResource(R.drawable.btn_blue_selector);
            }
        };
        mTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onBindListener() {
        btnCommit.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // Because && short-circuits, an empty phone stops the check before the code is
                // examined, so only one toast appears.
                if (checkPhone() && checkCode()) {
                    requestSafetyVerification();
                }
                break;

            case R.id.btn_get_code:
                requestCode();
                break;
        }
    }

    private void requestCode() {
        // Read once and captured as final so getParams can use it when the request is built.
        final String phone = mSpUtil.getMobile();
        String tag = "tag_request_code";
        com.calleno.net.Callback callback = new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                showToast("验证码已发送到您的手机");
                // The countdown starts only after a successful request, so a failed request leaves
                // the button usable.
                startCountDown();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在获取...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onFailed(String error) {
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "UserAccountServlet");
                params.put("code", "4");
                params.put("telephone", phone);
                return params;
            }
        };
        NetRequest.getInstance(this).get(callback, tag);
    }

    private boolean checkPhone() {
        final String phone = getPhone();
        // Only emptiness is checked, and it is checked on the formatted display text.
        if (TextUtils.isEmpty(phone)) {
            showToast("请填写手机号码");
            return false;
        } else {
            return true;
        }
    }

    public String getPhone() {
        return etPhone.getText().toString();
    }

    private boolean checkCode() {
        final String code = getCode();
        // Checks run in order: empty, then any space, then a length of exactly 4. For example, "12
        // 4" fails on the space, and "123" fails on the length.
        if (TextUtils.isEmpty(code)) {
            showToast("请填写验证码");
            return false;
        } else {
            if (code.contains(" ")) {
                showToast("验证码不能包含空格");
                return false;
            } else {
                if (code.length() != 4) {
                    showToast("验证码由4位数字组成");
                    return false;
                }

            }

        }
        return true;
    }

    public String getCode() {
        return etCode.getText().toString();
    }

    private void requestSafetyVerification() {
        // Uses the stored number rather than the field, matching the number requestCode sent the
        // SMS to.
        final String phone = mSpUtil.getMobile();
        final String code = getCode();
        String tag = "tag_request_verification";
        com.calleno.net.Callback callback = new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                toChangePhone();
                // finish() runs right after startActivity, so pressing back in ChangePhoneActivity
                // skips this screen.
                finish();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在验证...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onFailed(String error) {
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                params.put("code", "12");
                params.put("telephone", phone);
                params.put("vcode", code);
                return params;
            }
        };
        NetRequest.getInstance(this).get(callback, tag);
    }

    /**
     * Protected so a subclass can send the user to a different next screen.
     */
    protected void toChangePhone() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ChangePhoneActivity.class);
        startActivity(intent);
    }
}
