/*
 * Lets the user bind a new phone number in two requests. The first sends a code to the typed
 * number and, on success, starts a 60-second countdown on the get-code button. The second sends
 * the number, the typed code and the user id. The isBindedPhone extra picks between two versions
 * of that second request, and only one of them also sends the stored old number. onClick runs the
 * field checks before either request, and on a successful change the new number is stored,
 * RESULT_OK is set and the screen closes.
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
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.CountDownTimer;

import java.util.HashMap;
import java.util.Map;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = ChangePhoneActivity.class.getSimpleName();

    private EditText etCode;

    private EditText etPhone;

    private Button btnCommit;

    private TextView btnGetCode;

    /**
     * Read from the intent extra in onInit; a missing extra counts as true, and with no intent at
     * all the field keeps its default of false.
     */
    private boolean isBindedPhone;

    /**
     * Held so onDestroy can cancel a running countdown; null until the first code has been sent.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
    }

    @Override
    public void onInit() {
        Intent intent = getIntent();
        if (intent != null) {
            isBindedPhone = intent.getBooleanExtra("isBindedPhone", true);
        }
        setTitle("绑定新的手机号码");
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
    }

    /**
     * Disables and greys the get-code button, then counts down 60 seconds in 1-second ticks;
     * onFinish restores the enabled state, the send-code text and the colours.
     */
    private void startCountDown() {
        btnGetCode.setEnabled(false);
        btnGetCode.setText("重新获取(60)");
        btnGetCode.setTextColor(getResources().getColor(R.color.deep_gray));
        btnGetCode.setBackgroundResource(R.drawable.btn_gray);
        mTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left by integer division, e.g. 42300 ms shows 42.
                btnGetCode.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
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
            // && stops at the first failed check, so an empty phone field gives one toast and the
            // code is not checked.
            if (checkPhone() && checkCode()) {
                requestChangePhone();
            }
            break;

        case R.id.btn_get_code:
            if (checkPhone()) {
                requestCode();
            }
            break;

        default:
            break;
        }
    }

    /**
     * The number is read once when the tap happens, so edits made while the request runs do not
     * change what is sent.
     */
    private void requestCode() {
        final String phone = getPhone();
        String tag = "tag_request_code";
        Callback callback = new Callback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "UserAccountServlet");
                params.put("code", "1");
                params.put("telephone", phone);
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                showToast("验证码已发送到您的手机");
                // The countdown starts only after the server accepts the send, so a failed request
                // leaves the button enabled for another try.
                startCountDown();
            }

            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在获取...");
            }
        };

        NetRequest.getInstance(this).get(callback, tag);
    }

    /**
     * Rejects only an empty field; any other text, including spaces, passes.
     */
    private boolean checkPhone() {
        boolean check = false;
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            showToast("请填写手机号码");
        } else {
            check = true;
        }
        return check;
    }

    public String getPhone() {
        return etPhone.getText().toString();
    }

    /**
     * Checks run in order and the first failure wins: for "12 3" the space message shows rather
     * than the length one, and a space-free code of exactly four characters passes.
     */
    private boolean checkCode() {
        boolean check = false;
        String code = getCode();
        if (TextUtils.isEmpty(code)) {
            showToast("请填写验证码");
        } else if (code.contains(" ")) {
            showToast("验证码不能包含空格");
        } else if (code.length() != 4) {
            showToast("验证码由4位数字组成");
        } else {
            check = true;
        }
        return check;
    }

    public String getCode() {
        return etCode.getText().toString();
    }

    private void requestChangePhone() {
        final String phone = getPhone();
        final String code = getCode();

        String tag = "tag_request_change_phone";
        Callback callback = new Callback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                // Both branches also send uid, newTelephone and vcode; only the isBindedPhone
                // branch adds the stored old number, with code 13 against 17.
                if (isBindedPhone) { // 更改
                    params.put("code", "13");
                    params.put("oldTelephone", mSpUtil.getMobile());
                } else {// 第一次
                    params.put("code", "17");
                }
                params.put("uid", mSpUtil.getUserIdStr());
                params.put("newTelephone", phone);
                params.put("vcode", code);
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                showToast("绑定新的手机号码成功");
                // Storing the new number here makes it the oldTelephone sent by a later change,
                // and RESULT_OK tells a caller that started this screen for a result that the
                // change went through.
                mSpUtil.setMobile(phone);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(String message) {
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在提交...");
            }
        };

        NetRequest.getInstance(this).get(callback, tag);
    }
}
