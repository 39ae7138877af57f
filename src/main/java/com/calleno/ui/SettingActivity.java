/*
 * Shows the settings screen: a version label, rows for addresses, update check, privacy and about,
 * and a logout button. onInit sets the title and calls setUp, and the view hooks fetch the views,
 * fill in the version and make this activity the click listener for every row, routing by view id.
 * Login state from mSpUtil decides whether the address row opens address management or login, and
 * onResume shows the logout button only while logged in. Logging out clears the session, opens
 * login and finishes with a result that carries a logout flag.
 */
package com.calleno.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calleno.R;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.base.UserRulesActivity;
import com.calleno.ui.user.AddressManageActivity;
import com.calleno.util.Utils;
import com.calleno.widget.ConfirmDialog;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llAddress, llCheckUpdate, llPrivacyStatement, llAbout;
    private TextView tvVersion;
    private Button btnLogout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onInit() {
        setTitle("设置");

        setUp();
    }

    @Override
    public void onFindViews() {
        llAddress = (LinearLayout) findViewById(R.id.ll_address);
        llCheckUpdate = (LinearLayout) findViewById(R.id.ll_check_update);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        llPrivacyStatement = (LinearLayout) findViewById(R.id.ll_privacy_statement);
        llAbout = (LinearLayout) findViewById(R.id.ll_about);
        btnLogout = (Button) findViewById(R.id.btn_logout);
    }

    @Override
    public void onInitViewData() {
        String ver = Utils.getCurrentAppVersionName(this);
        // app_version is a format string, and the version name fills its placeholder.
        String version = getResources().getString(R.string.app_version, ver);
        tvVersion.setText(version);
    }

    @Override
    public void onBindListener() {
        llAddress.setOnClickListener(this);
        llCheckUpdate.setOnClickListener(this);
        llPrivacyStatement.setOnClickListener(this);
        llAbout.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_about:
            toAbout();
            break;
        case R.id.ll_address:
            // Users who are not logged in are sent to login instead of the address screen.
            if (mSpUtil.isLogin()) {
                toAddressManage();
            } else {
                toLogin();
            }
            break;
        case R.id.ll_check_update:
            toCheckUpdateVersion();
            break;
        case R.id.ll_privacy_statement:
            toPrivacyStatement();
            break;
        case R.id.btn_logout:
            showLogoutDialog();
            break;

        default:
            break;
        }
    }

    private void toAbout() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), UserRulesActivity.class);
        // Both info pages reuse UserRulesActivity, passing a title and a string resource id, an
        // int, as content.
        intent.putExtra("title", "关于团到家");
        intent.putExtra("content", R.string.about);
        startActivity(intent);
    }

    private void toPrivacyStatement() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), UserRulesActivity.class);
        intent.putExtra("title", "隐私说明");
        intent.putExtra("content", R.string.pravicy_statement);
        startActivity(intent);
    }

    private void toCheckUpdateVersion() {
        // Auto popup is off, so the listener below decides what happens: status 0 opens the update
        // dialog by hand, the other listed codes show a toast, and any other code shows nothing.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                    UpdateResponse updateInfo) {
                switch (updateStatus) {
                case 0: // has update
                    UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                    break;
                case 1: // has no update
                    Toast.makeText(getActivity(), "没有更新", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2: // none wifi
                    Toast.makeText(getActivity(), "没有wifi连接， 只在wifi下更新",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3: // time out
                    Toast.makeText(getActivity(), "超时", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }
        });
        // Starts the check; the answer arrives through the listener set above.
        UmengUpdateAgent.update(this);
    }

    private void toLogin() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    private void toAddressManage() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AddressManageActivity.class);
        startActivity(intent);
    }

    private void showLogoutDialog() {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), "确定退出登录？", "取消",
                "确定", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Runs only when the confirm choice is tapped: the session is cleared
                        // before the login screen opens.
                        mSpUtil.logout();

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);

                        Intent data = new Intent();
                        data.putExtra("logout", true);
                        // RESULT_OK with logout set to true tells the activity that started this
                        // one that the user logged out, before this screen finishes.
                        setResult(RESULT_OK, data);

                        finish();
                    }
                });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from login shows the button; INVISIBLE keeps its
        // space in the layout.
        if (mSpUtil.isLogin()) {
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            btnLogout.setVisibility(View.INVISIBLE);
        }
    }

}
