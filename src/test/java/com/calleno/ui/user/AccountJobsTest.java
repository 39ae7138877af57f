package com.calleno.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.ui.MainActivity;
import com.calleno.ui.SettingActivity;
import com.calleno.ui.base.SelectAreaActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The account and address jobs, reached from MainActivity's 我的 tab after logging in there.
 */
public class AccountJobsTest extends AppTestBase {

	private static final int[] KEYS = { R.id.tv_key_11, R.id.tv_key_1, R.id.tv_key_2, R.id.tv_key_3, R.id.tv_key_4,
			R.id.tv_key_5, R.id.tv_key_6, R.id.tv_key_7, R.id.tv_key_8, R.id.tv_key_9 };

	/** Logs the README's user in from 我的 and returns MainActivity with 我的 shown. */
	private MainActivity loggedIn() {
		MainActivity main = launch(MainActivity.class, new Intent());
		((LinearLayout) main.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		me(main).findViewById(R.id.btn_login).performClick();
		logIn(main);
		return main;
	}

	private static View me(MainActivity main) {
		return main.getFragmentManager().getFragments().get(2).getView();
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static void keys(Activity pad, String digits) {
		for (char c : digits.toCharArray()) {
			click(pad, KEYS[c - '0']);
		}
	}

	private JSONObject login(String phone, String password) throws Exception {
		return serverGet("UserAccountServlet?code=2&telephone=" + phone + "&password=" + password);
	}

	@Test
	public void accountSetsNamePhoneLoginAndPayPasswords() throws Exception {
		MainActivity main = loggedIn();
		me(main).findViewById(R.id.ll_account).performClick();
		ActivityController<AccountActivity> controller = open(main, AccountActivity.class);
		AccountActivity account = controller.get();
		assertEquals("demo_user", text(account, R.id.tv_name));
		assertEquals("已绑定手机 138****0000", text(account, R.id.tv_phone));

		click(account, R.id.ll_my_name);
		SetNameActivity name = next(account, SetNameActivity.class);
		type(name, R.id.et_name, "1alice");
		click(name, R.id.tv_action);
		assertEquals("由字母、数字、下划线组成，必须以英文字母开头", toast());
		type(name, R.id.et_name, "alice_1");
		click(name, R.id.tv_action);
		waitUntil(name::isFinishing);
		assertEquals("alice_1", login("13800000000", "123456").getString("username"));
		controller.pause().resume();
		assertEquals("alice_1", text(account, R.id.tv_name));

		click(account, R.id.ll_my_phone);
		ActivityController<SafetyVerificationActivity> safetyScreen = open(account, SafetyVerificationActivity.class);
		SafetyVerificationActivity safety = safetyScreen.get();
		click(safety, R.id.btn_get_code);
		waitUntil(() -> server.lastCode("13800000000") != null);
		type(safety, R.id.et_code, "123");
		click(safety, R.id.btn_commit);
		assertEquals("验证码由4位数字组成", toast());
		type(safety, R.id.et_code, server.lastCode("13800000000"));
		click(safety, R.id.btn_commit);
		waitUntil(safety::isFinishing);
		ActivityController<ChangePhoneActivity> phoneScreen = open(safety, ChangePhoneActivity.class);
		ChangePhoneActivity phone = phoneScreen.get();
		type(phone, R.id.et_phone, "13911112222");
		click(phone, R.id.btn_get_code);
		waitUntil(() -> server.lastCode("13911112222") != null);
		type(phone, R.id.et_code, server.lastCode("13911112222"));
		click(phone, R.id.btn_commit);
		waitUntil(phone::isFinishing);
		assertEquals("200", login("13911112222", "123456").getString("code"));
		// Both screens are gone before their 60 s: their countdowns end with them.
		safetyScreen.pause().stop().destroy();
		phoneScreen.pause().stop().destroy();
		String safetyLabel = text(safety, R.id.btn_get_code), phoneLabel = text(phone, R.id.btn_get_code);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(safetyLabel, text(safety, R.id.btn_get_code));
		assertEquals(phoneLabel, text(phone, R.id.btn_get_code));
		controller.pause().resume();
		assertEquals("已绑定手机 139****2222", text(account, R.id.tv_phone));

		click(account, R.id.ll_my_pay_pwd);
		waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		NewPayPwdActivity first = next(account, NewPayPwdActivity.class);
		keys(first, "135790");
		ConfirmPayPwdActivity confirm = next(first, ConfirmPayPwdActivity.class);
		keys(confirm, "135791");
		assertEquals("两次填写的密码不一致，请重新输入", toast());
		keys(confirm, "135790");
		waitUntil(confirm::isFinishing);
		assertEquals("设置支付密码成功", toast());

		click(account, R.id.ll_my_pay_pwd);
		waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		OldPayPwdActivity old = next(account, OldPayPwdActivity.class);
		keys(old, "000000");
		waitUntil(() -> "支付密码错误".equals(toast()));
		keys(old, "135790");
		waitUntil(old::isFinishing);
		NewPayPwdActivity changed = next(old, NewPayPwdActivity.class);
		keys(changed, "246802");
		confirm = next(changed, ConfirmPayPwdActivity.class);
		keys(confirm, "246802");
		waitUntil(confirm::isFinishing);
		assertEquals("修改支付密码成功", toast());
		// The pay passwords went in request bodies, never in a URL.
		assertTrue(server.received().stream().noneMatch(call -> call.contains("Pay=")));
		assertEquals("200", serverGet("MypronServlet?code=9&uid=1&oldPay=246802").getString("code"));

		click(account, R.id.ll_my_pwd);
		ChangePasswordActivity password = next(account, ChangePasswordActivity.class);
		type(password, R.id.et_password, "654321");
		type(password, R.id.et_new_password, "abc123");
		type(password, R.id.et_confirm_password, "abc124");
		click(password, R.id.btn_commit);
		assertEquals("两次输入的新密码不一致", toast());
		type(password, R.id.et_confirm_password, "abc123");
		click(password, R.id.btn_commit);
		waitUntil(() -> "原密码错误".equals(toast()));
		assertFalse(password.isFinishing());
		type(password, R.id.et_password, "123456");
		click(password, R.id.btn_commit);
		waitUntil(password::isFinishing);
		returnResult(account, password);
		assertTrue(account.isFinishing());
		assertEquals("200", login("13911112222", "abc123").getString("code"));
	}

	@Test
	public void addressesAreAddedEditedSetDefaultAndDeleted() throws Exception {
		MainActivity main = loggedIn();
		me(main).findViewById(R.id.iv_action).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.ll_address);
		AddressManageActivity manage = next(setting, AddressManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.list_view);
		waitUntil(() -> list.getAdapter().getCount() == 2);

		click(manage, R.id.tv_action);
		AddAddressActivity add = next(manage, AddAddressActivity.class);
		click(add, R.id.tv_action);
		assertEquals("请输入姓名", toast());
		type(add, R.id.et_name, "李四");
		click(add, R.id.ll_city_area);
		SelectAreaActivity select = next(add, SelectAreaActivity.class);
		ListView areas = ((PullToRefreshListView) select.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> areas.getAdapter().getCount() > 2);
		String area = (String) areas.getItemAtPosition(2);
		areas.performItemClick(null, 2, 2);
		returnResult(add, select);
		assertEquals(area, text(add, R.id.tv_city_area));
		type(add, R.id.et_address, "汉中路1号");
		type(add, R.id.et_phone, "13900001111");
		click(add, R.id.tv_action);
		waitUntil(add::isFinishing);
		returnResult(manage, add);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("李四", row(list, 2, R.id.tv_contact_name));
		JSONObject added = addresses().getJSONObject(2);
		assertEquals("李四", added.getString("user_name"));
		assertEquals(area, added.getString("area"));

		menu(list, 2, 1);
		AddAddressActivity edit = next(manage, AddAddressActivity.class);
		assertEquals("李四", text(edit, R.id.et_name));
		type(edit, R.id.et_name, "王五");
		click(edit, R.id.tv_action);
		waitUntil(edit::isFinishing);
		returnResult(manage, edit);
		assertEquals("王五", row(list, 2, R.id.tv_contact_name));
		assertEquals("王五", addresses().getJSONObject(2).getString("user_name"));

		menu(list, 2, 0);
		waitUntil(() -> "设置成功".equals(toast()));
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.iv_checked).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_checked).getVisibility());
		assertEquals(1, addresses().getJSONObject(2).getInt("defaultAddress"));
		assertEquals(0, addresses().getJSONObject(0).getInt("defaultAddress"));

		menu(list, 1, 2);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("王五", row(list, 1, R.id.tv_contact_name));
		JSONArray held = addresses();
		assertEquals(2, held.length());
		assertEquals("王五", held.getJSONObject(1).getString("user_name"));
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the entry of the menu it shows. */
	private static void menu(ListView list, int position, int entry) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).performItemClick(null, entry, entry);
	}

	private JSONArray addresses() throws Exception {
		return serverGet("ShopDetailServlet?code=4&uid=1").getJSONArray("data1");
	}
}
