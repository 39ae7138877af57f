/*
 * Drives the 我的 and 结账 tabs of MainActivity end to end under Robolectric: logging in and out,
 * feedback, dialing, avatar capture and crop, favorites paging, settings screens and paying by QR
 * code. Every test starts from the MainActivity that startApp builds, reaches a page through tab,
 * and opens child screens by tapping views and taking the next started activity. The controller
 * stays in a field so helpers can walk the lifecycle back to MainActivity or rebuild it from saved
 * state. After a rebuild, main and any page views must be fetched again, because the old ones
 * belong to the destroyed instance.
 */
package com.calleno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.base.UserRulesActivity;
import com.calleno.ui.base.WebViewActivity;
import com.calleno.ui.base.WriteDescActivity;
import com.calleno.ui.shop.ShopDetailActivity;
import com.calleno.ui.user.FavoriteActivity;
import com.calleno.util.SpUtil;
import com.calleno.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The jobs of the 我的 and 结账 tabs, run from MainActivity.
 */
public class MeJobsTest extends AppTestBase {

	/**
	 * Kept so backToMain and recreate can drive the same activity's lifecycle after it has started
	 * other screens.
	 */
	private ActivityController<MainActivity> mController;
	/**
	 * Replaced by recreate; a View or reference taken before a recreate points into the destroyed
	 * instance.
	 */
	private MainActivity main;

	@Before
	public void startApp() {
		// setup() runs the whole create, start and resume sequence, so the tabs and their first
		// loads exist once startApp returns.
		mController = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		main = mController.get();
	}

	/** Taps the tab and returns its page. */
	private View tab(int index) {
		((LinearLayout) main.findViewById(R.id.ll_bottom)).getChildAt(index).performClick();
		// The tab click only posts its work, so the main looper is idled before the fragment list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes the fragment manager holds the pages in bottom-bar order, so the child index and
		// the fragment index match.
		return main.getFragmentManager().getFragments().get(index).getView();
	}

	/** The user comes back to MainActivity from a screen it started. */
	private void backToMain() {
		// Walks MainActivity through onPause, onStop, onRestart and onResume, as when a screen it
		// started closes; the 我的 page is expected to refresh its login state on that path.
		mController.pause().stop().restart().resume();
	}

	private LoginActivity openLogin() {
		tab(2).findViewById(R.id.btn_login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.et_phone, "13800000000");
		return login;
	}

	/** Logs the README's user in from 我的 and returns the 我的 page. */
	private View login() {
		// The phone number is already typed by openLogin, so only the password is needed here.
		LoginActivity login = openLogin();
		type(login, R.id.et_password, "123456");
		click(login, R.id.btn_login);
		// Login goes over the network, so the test polls until the screen closes itself, which it
		// does only on success.
		waitUntil(login::isFinishing);
		backToMain();
		return tab(2);
	}

	/** The system makes MainActivity anew, from its saved state, as after its process was ended. */
	private void recreate() {
		// Rebuilds the activity through a saved and restored state bundle, so only what the app
		// saved survives.
		mController.recreate();
		// Must be re-read: the controller now holds a new instance and the old one is destroyed.
		main = mController.get();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsTheUserAndLogoutReturnsToTheLoginEntry() {
		LoginActivity login = openLogin();
		type(login, R.id.et_password, "654321");
		click(login, R.id.btn_login);
		// A wrong password only shows a toast; the login screen has to stay open, which the next
		// line checks.
		waitUntil(() -> "手机号或密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		type(login, R.id.et_password, "123456");
		click(login, R.id.btn_login);
		waitUntil(login::isFinishing);
		backToMain();
		View me = tab(2);
		assertEquals(View.VISIBLE, me.findViewById(R.id.ll_user_info).getVisibility());
		assertEquals("demo_user", text(me, R.id.tv_name));
		assertEquals("100", text(me, R.id.tv_credit));
		// The balance is shown with two decimals and the 元 suffix, so a raw server number would
		// fail here.
		assertEquals("50.00元", text(me, R.id.tv_balance));

		me.findViewById(R.id.iv_action).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		click(setting, R.id.btn_logout);
		// Logout asks for confirmation first; only the dialog's OK button finishes the settings
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		backToMain();
		// The page view from before logout is still the live one, so the same view must now show
		// the logged-out layout.
		assertEquals(View.GONE, me.findViewById(R.id.ll_user_info).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(R.id.ll_unlogin).getVisibility());
	}

	@Test
	public void meSendsFeedbackDialsServiceAndOpensCooperation() throws Exception {
		View me = login();
		me.findViewById(R.id.ll_feedback).performClick();
		WriteDescActivity feedback = next(main, WriteDescActivity.class);
		assertEquals("意见反馈", text(feedback, R.id.tv_title));
		// Whitespace only counts as empty: the app must trim before its check, or this would be
		// sent.
		type(feedback, R.id.et_desc, "  ");
		click(feedback, R.id.tv_action);
		assertEquals("请输入反馈内容", toast());
		type(feedback, R.id.et_desc, "送餐很快 味道好");
		click(feedback, R.id.tv_action);
		waitUntil(feedback::isFinishing);
		// The server keeps a single entry, so exactly one send happened, with the inner space
		// kept.
		assertEquals(List.of("1: 送餐很快 味道好"), server.feedback());

		me.findViewById(R.id.ll_customer_service_phone).performClick();
		// The number is only dialed after the dialog's OK, and with ACTION_DIAL, which opens the
		// dialer without placing the call.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		me.findViewById(R.id.ll_cooperation).performClick();
		WebViewActivity web = next(main, WebViewActivity.class);
		assertEquals("招商合作", text(web, R.id.tv_title));
		assertEquals("http://m.baidu.com", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void avatarTakenOrPickedIsCroppedAndTheTakenOneUploadedAndShown() throws Exception {
		View me = login();
		me.findViewById(R.id.iv_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera_pic).performClick();
		IntentForResult take = shadowOf(main).getNextStartedActivityForResult();
		// 9163 marks the camera request, 9164 the crop and 9162 the gallery pick; each result is
		// routed by these codes.
		assertEquals(9163, take.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The camera writes its picture to the file the app asked for.
		Uri taken = (Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File picture = new File(taken.getPath());
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 20 by 10 picture, so a width of 20 later proves that this file, not a placeholder,
			// reached the avatar view.
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The app's screen is made anew while the camera, and again while the crop, is open.
		recreate();
		// The result reaches the rebuilt instance, so the app must have kept the capture file's
		// Uri across the rebuild; the crop's data check proves it did.
		shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9164, crop.requestCode);
		assertEquals(taken, crop.intent.getData());
		File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Stands in for the crop screen, which writes its output to the file named in
		// EXTRA_OUTPUT.
		Files.copy(picture.toPath(), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
		recreate();
		// The page is fetched again because the previous view belongs to the destroyed instance.
		me = tab(2);
		// The crop result carries an empty Intent, so the app must find the image through its own
		// output file, not through the result data.
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		SpUtil sp = SpUtil.getInstance(main);
		// The stored avatar is set only after the upload, which is asynchronous, so the test polls
		// for it.
		waitUntil(() -> !sp.getAvatar().isEmpty());
		assertEquals("设置头像成功", toast());
		// The avatar path kept on the device must equal the uImg field of the server's user
		// record.
		assertEquals(sp.getAvatar(), serverGet("UserAccountServlet?code=2&telephone=13800000000&password=123456")
				.getJSONObject("data").getString("uImg"));
		ImageView avatar = (ImageView) me.findViewById(R.id.iv_image);
		waitUntil(() -> {
			Drawable d = avatar.getDrawable();
			// Image loading is asynchronous; a BitmapDrawable 20 pixels wide is the picture
			// written above.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 20;
		});

		me.findViewById(R.id.iv_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_pic).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9162, pick.requestCode);
		// A picked image also goes to the crop, with the picked Uri as the crop's input data.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9164, crop.requestCode);
		assertEquals(Uri.fromFile(picture), crop.intent.getData());
	}

	@Test
	public void shopFavoritedInDetailIsListedInFavorites() {
		View me = login();
		// Home is tab 0; its list adapter puts a non-shop row at position 0, so the first shop is
		// at 1.
		ListView home = ((PullToRefreshListView) tab(0).findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> home.getAdapter().getCount() > 1);
		View row = home.getAdapter().getView(1, null, home);
		String name = text(row, R.id.tv_name);
		row.performClick();
		ShopDetailActivity detail = next(main, ShopDetailActivity.class);
		// The title is filled once the shop detail loads, and the favorite action is tapped only
		// after that.
		waitUntil(() -> !text(detail, R.id.tv_shop_title).isEmpty());
		click(detail, R.id.iv_action);
		waitUntil(() -> "收藏成功".equals(toast()));

		tab(2).findViewById(R.id.ll_favorite).performClick();
		FavoriteActivity favorites = next(main, FavoriteActivity.class);
		ListView list = ((PullToRefreshListView) favorites.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() > 0);
		// Waiting for more than zero, then asserting exactly one, checks that the favorite was not
		// stored twice.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(name, text(list.getAdapter().getView(0, null, list), R.id.tv_name));
	}

	@Test
	public void favoritesPageOneRequestAtATimeWithoutSkippingAndAPullShowsThemGone() throws Exception {
		login();
		for (int shop = 1; shop <= 10; shop++) {
			// Favorites ten shops straight on the server as user 1 before the app loads them.
			serverGet("MypronServlet?code=2&uid=1&waimaiId=" + shop);
		}
		tab(2).findViewById(R.id.ll_favorite).performClick();
		FavoriteActivity favorites = next(main, FavoriteActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) favorites.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// Both conditions matter: a scroll event while the first load is still refreshing could be
		// ignored and make the counts below meaningless.
		waitUntil(() -> list.getAdapter().getCount() == 10 && !pull.isRefreshing());

		// The last row shows twice while page 2 loads: it is asked for once, and it is empty.
		row(list, 9);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Two idle reports in a row; favoritePageCalls must then show one request for page 2 and
		// none for page 3.
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(1, favoritePageCalls("2"));
		assertEquals(0, favoritePageCalls("3"));

		// Two more shops favorited meanwhile come with the next scroll down.
		serverGet("MypronServlet?code=2&uid=1&waimaiId=11");
		serverGet("MypronServlet?code=2&uid=1&waimaiId=12");
		row(list, 9);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 12 rows means page 2 was asked again and not page 3: an empty page must not move the
		// next page number on.
		waitUntil(() -> list.getAdapter().getCount() == 12);

		// All taken off elsewhere: a pull empties the list.
		for (int shop = 1; shop <= 12; shop++) {
			// Removes each favorite on the server, so the pull below has to replace the list, not
			// append to it.
			serverGet("MypronServlet?code=3&uid=1&waimaiId=" + shop);
		}
		pullDown(pull);
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.ll_no_data).getVisibility());
	}

	/** How many times the app asked the server for that page of favorites. */
	private long favoritePageCalls(String page) {
		// Counts GET calls whose query parameters include both code=1 and page=N in any order; for
		// example "GET MypronServlet?code=1&uid=1&page=2" counts for page "2".
		return server.received().stream().filter(call -> call.startsWith("GET MypronServlet?")
				&& List.of(call.substring(call.indexOf('?') + 1).split("&")).containsAll(List.of("code=1", "page=" + page)))
				.count();
	}

	@Test
	public void settingsShowVersionCheckUpdateTextsAndAskLoginForAddresses() {
		// No login in this test, so settings open while logged out, and the address entry must
		// lead to login.
		tab(2).findViewById(R.id.iv_action).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		assertEquals("版本 1.0.0", text(setting, R.id.tv_version));
		click(setting, R.id.ll_check_update);
		// The update check reaches the server, so its toast is awaited, not read at once.
		waitUntil(() -> "没有更新".equals(toast()));

		click(setting, R.id.ll_privacy_statement);
		UserRulesActivity rules = next(setting, UserRulesActivity.class);
		assertEquals("隐私说明", text(rules, R.id.tv_title));
		// Both rule screens show text from the app's string resources, so the same resource is
		// read through the settings screen for the comparison.
		assertEquals(setting.getString(R.string.pravicy_statement), text(rules, R.id.tv_rules));
		click(setting, R.id.ll_about);
		rules = next(setting, UserRulesActivity.class);
		assertEquals("关于团到家", text(rules, R.id.tv_title));
		assertEquals(setting.getString(R.string.about), text(rules, R.id.tv_rules));

		click(setting, R.id.ll_address);
		next(setting, LoginActivity.class);
	}

	@Test
	public void payTabScansAQrCodeAndListsPaidOrders() throws Exception {
		login();
		View pay = tab(1);
		pay.findViewById(R.id.ll_scan_pay).performClick();
		CaptureActivity scan = next(main, CaptureActivity.class);
		// The payload is encoded as a 300 by 300 QR matrix that the camera frame below will carry.
		BitMatrix code = new QRCodeWriter().encode("PAY-1-28.00", BarcodeFormat.QR_CODE, 300, 300);
		// 640×480×3/2 = 460800 bytes, the size of a YUV 4:2:0 preview frame; only the first
		// 640×480 bytes, the luminance plane, are written.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// The code is centered: (640 − 300) / 2 = 170 and (480 − 300) / 2 = 90, so pixel
				// (170, 90) reads matrix cell (0, 0).
				boolean black = x >= 170 && x < 470 && y >= 90 && y < 390 && code.get(x - 170, y - 90);
				frame[y * 640 + x] = black ? 0 : (byte) 0xFF;
			}
		}
		// The scanner's private mCamera field is read by reflection so the frame can be fed to its
		// preview callback as if the camera produced it.
		shadowOf((Camera) ReflectionHelpers.getField(scan, "mCamera")).invokePreviewCallback(frame);
		assertEquals("PAY-1-28.00", text(scan, R.id.txtResult));
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// The decoded text goes back to the caller under the "result" extra, along with RESULT_OK.
		assertEquals("PAY-1-28.00", shadowOf(scan).getResultIntent().getStringExtra("result"));
		waitUntil(scan::isFinishing);

		pay.findViewById(R.id.iv_action).performClick();
		PayRecordActivity none = next(main, PayRecordActivity.class);
		// Before any order is placed, the record screen must show its empty state.
		waitUntil(() -> none.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);

		String arr = "[{\"shopName\":\"老街黄焖鸡米饭\",\"foodName\":\"黄焖鸡米饭\",\"foodCount\":\"2\",\"foodPrice\":\"18.5\"}]";
		// Places a paid order for user 1 straight on the server; arr is URL-encoded because it is
		// JSON with quotes and non-ASCII text.
		serverGet("ShopDetailServlet?code=9&uid=1&shopId=1&id=1&orderPrice=37.00&orderCount=2&arr="
				+ URLEncoder.encode(arr, "UTF-8"));
		pay.findViewById(R.id.iv_action).performClick();
		PayRecordActivity records = next(main, PayRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.list_view);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("老街黄焖鸡米饭", text(row, R.id.tv_name));
		// The row shows the order's orderPrice of 37.00 with the ¥ sign.
		assertEquals("¥37.00", text(row, R.id.tv_price));
		assertEquals(View.GONE, records.findViewById(R.id.ll_no_data).getVisibility());
	}
}
