/*
 * Abstract base for screens that collect a six-digit payment password from an on-screen keypad and
 * pass it to a subclass. onInit reads the isFirstSetPwd extra, lets the subclass read its own
 * extras, and picks the title. Subclasses supply the prompt text and doNext. Each key press edits
 * the pwd buffer; onKeyClick then blanks the six dot cells, refills one cell per digit, and calls
 * doNext once the buffer holds exactly six characters.
 */
package com.calleno.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.ui.base.BaseActivity;

public abstract class PayPwdActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = PayPwdActivity.class.getSimpleName();
    private TextView tvPrompt;
    private Button btnCommit;
    /**
     * Mask cells, one per digit position. They show only a dot, never the digit itself.
     */
    private TextView tvPwd1, tvPwd2, tvPwd3, tvPwd4, tvPwd5, tvPwd6;
    private TextView tvKey1, tvKey2, tvKey3, tvKey4, tvKey5, tvKey6, tvKey7, tvKey8, tvKey9, tvKey10, tvKey11, tvKey12;
    /**
     * Digits typed so far, in order. It is cleared only through clearInput(true).
     */
    private StringBuffer pwd = new StringBuffer();
    /**
     * Protected so subclasses can branch on it. It defaults to true when the extra is absent; if
     * getIntent() returns null, it keeps Java's default false.
     */
    protected boolean isFirstSetPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pwd);
    }

    @Override
    public void onInit() {
        Intent intent = getIntent();
        if (intent != null) {
            isFirstSetPwd = intent.getBooleanExtra("isFirstSetPwd", true);
            // Runs before the title is set, so an overridden getPayPwdTitle can use values the
            // subclass read from the intent.
            onInitExtra(intent);
        }
        setTitle(getPayPwdTitle());
        setUp();
    }

    public abstract void onInitExtra(Intent intent);

    public String getPayPwdTitle() {
        return isFirstSetPwd ? "设置支付密码" : "修改支付密码";
    }

    @Override
    public void onFindViews() {
        tvPrompt = (TextView) findViewById(R.id.tv_prompt);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        tvPwd1 = (TextView) findViewById(R.id.tv_pwd_1);
        tvPwd2 = (TextView) findViewById(R.id.tv_pwd_2);
        tvPwd3 = (TextView) findViewById(R.id.tv_pwd_3);
        tvPwd4 = (TextView) findViewById(R.id.tv_pwd_4);
        tvPwd5 = (TextView) findViewById(R.id.tv_pwd_5);
        tvPwd6 = (TextView) findViewById(R.id.tv_pwd_6);
        tvKey1 = (TextView) findViewById(R.id.tv_key_1);
        tvKey2 = (TextView) findViewById(R.id.tv_key_2);
        tvKey3 = (TextView) findViewById(R.id.tv_key_3);
        tvKey4 = (TextView) findViewById(R.id.tv_key_4);
        tvKey5 = (TextView) findViewById(R.id.tv_key_5);
        tvKey6 = (TextView) findViewById(R.id.tv_key_6);
        tvKey7 = (TextView) findViewById(R.id.tv_key_7);
        tvKey8 = (TextView) findViewById(R.id.tv_key_8);
        tvKey9 = (TextView) findViewById(R.id.tv_key_9);
        tvKey10 = (TextView) findViewById(R.id.tv_key_10);
        tvKey11 = (TextView) findViewById(R.id.tv_key_11);
        tvKey12 = (TextView) findViewById(R.id.tv_key_12);
    }

    @Override
    public void onInitViewData() {
        // The commit button is hidden because entry completes automatically when the sixth digit
        // is typed.
        btnCommit.setVisibility(View.GONE);
        tvPrompt.setText(getPrompt());
        // Empties both the buffer and the cells so the screen starts blank. This needs the views
        // found in onFindViews.
        clearInput(true);
    }

    public abstract String getPrompt();

    @Override
    public void onBindListener() {
        btnCommit.setOnClickListener(this);
        tvKey1.setOnClickListener(this);
        tvKey2.setOnClickListener(this);
        tvKey3.setOnClickListener(this);
        tvKey4.setOnClickListener(this);
        tvKey5.setOnClickListener(this);
        tvKey6.setOnClickListener(this);
        tvKey7.setOnClickListener(this);
        tvKey8.setOnClickListener(this);
        tvKey9.setOnClickListener(this);

        tvKey10.setOnClickListener(this);
        tvKey11.setOnClickListener(this);
        tvKey12.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Keys 1 to 9 append their own digit, tv_key_11 appends "0", and tv_key_12 removes the
        // last digit. Any other id leaves the buffer unchanged.
        switch (v.getId()) {
            case R.id.tv_key_1:
                pwd.append("1");
                onKeyClick();
                break;

            case R.id.tv_key_2:
                pwd.append("2");
                onKeyClick();
                break;
            case R.id.tv_key_3:
                pwd.append("3");
                onKeyClick();
                break;
            case R.id.tv_key_4:
                pwd.append("4");
                onKeyClick();
                break;
            case R.id.tv_key_5:
                pwd.append("5");
                onKeyClick();
                break;
            case R.id.tv_key_6:
                pwd.append("6");
                onKeyClick();
                break;
            case R.id.tv_key_7:
                pwd.append("7");
                onKeyClick();
                break;
            case R.id.tv_key_8:
                pwd.append("8");
                onKeyClick();
                break;
            case R.id.tv_key_9:
                pwd.append("9");
                onKeyClick();
                break;
            case R.id.tv_key_11:
                pwd.append("0");
                onKeyClick();
                break;
            case R.id.tv_key_12:
                // Guards against deleteCharAt(-1), which would throw on an empty buffer. A
                // backspace with nothing typed does nothing.
                if (pwd.length() > 0) {
                    pwd.deleteCharAt(pwd.length() - 1);
                    onKeyClick();
                }
                break;
        }
    }

    private void onKeyClick() {
        // Redraws from scratch: the cells are blanked but the buffer is kept, then refilled from
        // it. Example: "123" plus a backspace gives "12", so cells 1 and 2 show dots and cell 3 is
        // blank again.
        clearInput(false);
        for (int i = 0; i < pwd.length(); i++) {
            // Maps the zero-based index to a cell number. A seventh character has no case and
            // fills no cell.
            switch (i + 1) {
                case 6:
                    tvPwd6.setText("●");
                    break;
                case 5:
                    tvPwd5.setText("●");
                    break;
                case 4:
                    tvPwd4.setText("●");
                    break;
                case 3:
                    tvPwd3.setText("●");
                    break;
                case 2:
                    tvPwd2.setText("●");
                    break;
                case 1:
                    tvPwd1.setText("●");
                    break;
            }
        }
        // Fires only at exactly six characters. The buffer is not cleared here, so the subclass
        // decides whether to reset it with clearInput(true).
        if (pwd.length() == 6) {
            doNext(pwd.toString());
        }
    }

    /**
     * With false, only the dots are blanked and the typed digits stay in the buffer.
     */
    public void clearInput(boolean clearData) {
        if (clearData) {
            pwd.delete(0, pwd.length());
        }
        tvPwd1.setText("");
        tvPwd2.setText("");
        tvPwd3.setText("");
        tvPwd4.setText("");
        tvPwd5.setText("");
        tvPwd6.setText("");
    }

    public abstract void doNext(String password);
}
