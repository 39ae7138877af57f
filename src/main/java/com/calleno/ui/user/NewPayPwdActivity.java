/*
 * Middle step of the pay-password flow: the typed password goes unchecked to ConfirmPayPwdActivity
 * as newPwd, with isFirstSetPwd passed along, and this screen finishes so Back skips it.
 */
package com.calleno.ui.user;

import android.content.Intent;

public class NewPayPwdActivity extends PayPwdActivity {

    @Override
    public void onInitExtra(Intent intent) {
    }

    @Override
    public String getPrompt() {
        return "请输入新的团到家支付密码";
    }

    @Override
    public void doNext(String pwd) {
        toInputConfirmPassword(pwd);
    }

    protected void toInputConfirmPassword(String password) {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmPayPwdActivity.class);
        intent.putExtra("isFirstSetPwd", isFirstSetPwd);
        intent.putExtra("newPwd", password);
        startActivity(intent);
        finish();
    }
}
