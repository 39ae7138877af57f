/*
 * First step of changing the pay password: the typed old password is sent for checking with the
 * user id, and only a successful reply opens NewPayPwdActivity. A failed check clears the input
 * for another try, and a progress message covers the request.
 */
package com.calleno.ui.user;

import android.content.Intent;

import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;

import java.util.HashMap;
import java.util.Map;

public class OldPayPwdActivity extends PayPwdActivity {

    @Override
    public void onInitExtra(Intent intent) {
    }

    @Override
    public String getPrompt() {
        return "请输入原来的团到家支付密码";
    }

    @Override
    public void doNext(String pwd) {
        requestCheckPayPwd(pwd);
    }

    public void requestCheckPayPwd(final String password) {
        String tag = "tag_request_check_pay_pwd";
        Callback callback = new Callback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                params.put("code", "9");
                params.put("oldPay", password);
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                toInputNewPassword();
            }

            @Override
            public void onFailed(String message) {
                // The entered old password is cleared so the user can type it again; no message is
                // shown here.
                clearInput(true);
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在验证...");
            }
        };

        // Posted, so the pay password travels in the request body and not in the URL.
        NetRequest.getInstance(getActivity()).post(callback, tag);
    }

    /**
     * isFirstSetPwd is passed on so the last screen can word its message, and finishing here keeps
     * the old-password screen out of the back stack.
     */
    protected void toInputNewPassword() {
        Intent intent = new Intent();
        intent.setClass(this, NewPayPwdActivity.class);
        intent.putExtra("isFirstSetPwd", isFirstSetPwd);
        startActivity(intent);
        finish();
    }
}
