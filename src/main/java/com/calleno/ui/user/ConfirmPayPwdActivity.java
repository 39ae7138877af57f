/*
 * Final step of the pay-password flow: the password typed here must match the newPwd extra from
 * the previous screen, and only then is newPwd sent to the server with the user id. A mismatch
 * shows a toast and clears the input so the user types it again. Success shows a toast worded by
 * isFirstSetPwd and closes the screen.
 */
package com.calleno.ui.user;

import android.content.Intent;

import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;

import java.util.HashMap;
import java.util.Map;

public class ConfirmPayPwdActivity extends PayPwdActivity {

    private String newPwd;

    @Override
    public void onInitExtra(Intent intent) {
        // Set by NewPayPwdActivity; this value is what gets sent, and the retyped value only
        // confirms it.
        newPwd = intent.getStringExtra("newPwd");
    }

    @Override
    public String getPrompt() {
        return "请输入新的团到家支付密码";
    }

    @Override
    public void doNext(String pwd) {
        if (checkPassword(pwd)) {
            requestUpdatePayPwd();
        }
    }

    private boolean checkPassword(String password) {
        boolean check = false;
        if (!newPwd.equals(password)) {
            showToast("两次填写的密码不一致，请重新输入");
            clearInput(true);
        } else {
            check = true;
        }
        return check;
    }

    public void requestUpdatePayPwd() {
        String tag = "tag_request_update_pay_pwd";
        Callback callback = new Callback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                params.put("code", "10");
                params.put("newPay", newPwd);
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // isFirstSetPwd is inherited and only picks between the set and change messages.
                showToast(isFirstSetPwd ? "设置支付密码成功" : "修改支付密码成功");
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

        // Posted, so the pay password travels in the request body and not in the URL.
        NetRequest.getInstance(getActivity()).post(callback, tag);
    }

}
