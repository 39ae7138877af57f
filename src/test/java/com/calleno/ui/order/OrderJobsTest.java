/*
 * Runs the ordering flow: confirming foods from a shop, placing an order with address, time,
 * remark and payment choice, and listing, opening and deleting orders. The private helpers chain:
 * toConfirmFood opens the first shop and picks two foods, toConfirmOrder logs in from there and
 * opens the order screen, and pickAddress returns a chosen address to it. seedOrder puts orders
 * straight on the server so the list screens have known content. rows and rowWithPrice turn list
 * rows into comparable strings.
 */
package com.calleno.ui.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.ui.MainActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.base.WriteDescActivity;
import com.calleno.ui.shop.ShopDetailActivity;
import com.calleno.ui.user.AddressManageActivity;
import com.calleno.ui.user.OrderActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OrderJobsTest extends AppTestBase {

	@Test
	public void confirmFoodShowsRowsGiftAndTotalsThatFollowAddRemoveAndClear() {
		ConfirmFoodActivity confirm = toConfirmFood();
		ListView list = (ListView) confirm.findViewById(R.id.list_view);
		// The cart list shows the shop header, the two foods with counts, and a gift row with no
		// count.
		assertEquals(List.of("【鸭血粉丝汤馆】", "鸭血粉丝汤 X1", "鸭油烧饼 X1", "卤蛋一个"), rows(list));
		// ¥18.50 = 15 for the soup + 3.5 for the flatbread.
		assertTotals(confirm, "2", "¥18.50");

		row(list, 2).findViewById(R.id.iv_add).performClick();
		idle();
		// Adding a second flatbread: 18.50 + 3.50 = ¥22.00, and the count goes from 2 to 3.
		assertTotals(confirm, "3", "¥22.00");
		row(list, 1).findViewById(R.id.ll_food_info).performClick();
		// After a row is tapped, row 2 shows the flatbread's line price, 2 × 3.5 = 7.0.
		assertEquals("鸭油烧饼 X2 ¥7.0", rowWithPrice(list, 2));
		row(list, 2).findViewById(R.id.ll_food_info).performClick();
		row(list, 2).findViewById(R.id.iv_remove).performClick();
		idle();
		// Removing one flatbread brings the cart back to 2 items and ¥18.50.
		assertTotals(confirm, "2", "¥18.50");
		row(list, 1).findViewById(R.id.ll_food_info).performClick();
		assertEquals("鸭油烧饼 X1 ¥3.5", rowWithPrice(list, 2));
		// Clearing row 1 drops the soup entirely: one flatbread and ¥3.50 are left, and the gift
		// row stays.
		row(list, 1).findViewById(R.id.iv_clear).performClick();
		idle();
		assertTotals(confirm, "1", "¥3.50");
		assertEquals(List.of("【鸭血粉丝汤馆】", "鸭油烧饼 X1", "卤蛋一个"), rows(list));

		click(confirm, R.id.btn_to_payment);
		// Going to payment while logged out shows this toast and opens login, not the order
		// screen.
		assertEquals("您未登录，请登录后再下单", toast());
		next(confirm, LoginActivity.class);
	}

	@Test
	public void confirmOrderPaysOnlineInVainThenCommitsCashWithAddressTimeAndRemark() throws Exception {
		ConfirmOrderActivity order = toConfirmOrder();
		pickAddress(order, 1);
		assertEquals("南京鼓楼区北京西路8号", text(order, R.id.tv_address_title));
		assertEquals(View.VISIBLE, order.findViewById(R.id.ll_kq_price).getVisibility());
		// ¥23.50 is ¥5.00 above the cart's ¥18.50, and ll_kq_price is shown alongside it.
		assertEquals("¥23.50", text(order, R.id.tv_total_price));

		click(order, R.id.ll_arrival_time);
		ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
		times.performItemClick(row(times, 0), 0, 0);
		// The first time in the list is 10:30.
		assertEquals("10:30", text(order, R.id.tv_arrival_time));

		click(order, R.id.ll_remark);
		WriteDescActivity remark = next(order, WriteDescActivity.class);
		type(remark, R.id.et_desc, "少放辣");
		click(remark, R.id.tv_action);
		// The remark comes back as an activity result and is shown on the order screen.
		returnResult(order, remark);
		assertEquals("少放辣", text(order, R.id.tv_remark));

		click(order, R.id.btn_commit);
		waitUntil(() -> "支付失败".equals(toast()));
		// Paying again pays the order already made: the server still holds just that one.
		ShadowToast.reset();
		click(order, R.id.btn_commit);
		waitUntil(() -> "支付失败".equals(toast()));
		// The failed online payment leaves one order on the server, and the retry reuses it
		// instead of adding another.
		assertEquals(1, serverGet("MypronServlet?code=5&uid=1").getJSONArray("data").length());

		click(order, R.id.ll_cash_payment);
		// With cash payment selected, committing finishes the screen and opens the order detail.
		click(order, R.id.btn_commit);
		waitUntil(order::isFinishing);
		OrderDetailActivity detail = next(order, OrderDetailActivity.class);
		assertEquals("货到付款", text(detail, R.id.tv_order_status));
		assertEquals(List.of("鸭血粉丝汤", "鸭油烧饼", "卤蛋一个"), rows((ListView) detail.findViewById(R.id.list_view)));
		JSONObject listed = serverGet("MypronServlet?code=5&uid=1").getJSONArray("data").getJSONObject(0);
		assertEquals("订单号：" + listed.getString("orderId"), text(detail, R.id.tv_order_id));
		// The server stores the total as "23.5", while the screen shows ¥23.50.
		assertEquals("23.5", listed.getString("orderPrice"));
	}

	@Test
	public void committingWithoutAnAddressOrATimeAsksForThem() {
		ConfirmOrderActivity order = toConfirmOrder();
		click(order, R.id.btn_commit);
		assertEquals("请点击选择地址", toast());
		pickAddress(order, 0);
		// The address is checked before the arrival time, so the second toast appears only once an
		// address is picked.
		click(order, R.id.btn_commit);
		assertEquals("请选择送达时间", toast());
	}

	@Test
	public void myOrdersListsTheOrdersOpensOneAndDeletesOneOnTheServer() throws Exception {
		String first = seedOrder();
		String second = seedOrder();
		OrderActivity orders = openMyOrders();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertEquals(List.of("鸭血粉丝汤馆", "鸭血粉丝汤馆"), rows(list));

		list.performItemClick(row(list, 0), 0, 0);
		// The later seeded order is listed first.
		assertEquals(second, shadowOf(orders).getNextStartedActivity().getStringExtra("orderId"));

		// A long press asks for confirmation, and OK deletes the order on the server.
		row(list, 0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		waitUntil(() -> list.getCount() == 1);
		JSONArray held = serverGet("MypronServlet?code=5&uid=1").getJSONArray("data");
		assertEquals(1, held.length());
		// The remaining order is the first one seeded.
		assertEquals(first, held.getJSONObject(0).getString("orderId"));
	}

	@Test
	public void orderDetailLoadsTheOrderByItsId() throws Exception {
		String id = seedOrder();
		OrderActivity orders = openMyOrders();
		ListView list = ((PullToRefreshListView) orders.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		list.performItemClick(row(list, 0), 0, 0);
		OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
		// The detail loads by orderId asynchronously, so the id text is awaited.
		waitUntil(() -> text(detail, R.id.tv_order_id).length() > 0);
		assertEquals("订单号：" + id, text(detail, R.id.tv_order_id));
		assertEquals("张三", text(detail, R.id.tv_contact_name));
		assertEquals("南京玄武区中山路100号", text(detail, R.id.tv_order_address));
		assertEquals("货到付款", text(detail, R.id.tv_order_status));
		assertEquals("¥18.5", text(detail, R.id.tv_total_price));
		ListView foods = (ListView) detail.findViewById(R.id.list_view);
		assertEquals(List.of("鸭血粉丝汤"), rows(foods));
		// A paid food's row holds its name, count and price, and no gift label.
		ViewGroup food = (ViewGroup) row(foods, 0);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < food.getChildCount(); i++) {
			texts.add(((TextView) food.getChildAt(i)).getText().toString());
		}
		// In order detail the count uses a lowercase x and the price has no decimals, and there is
		// no gift row.
		assertEquals(List.of("鸭血粉丝汤", "x1", "¥15"), texts);
	}

	/** A cash order of one 鸭血粉丝汤 placed for the demo user straight on the server; its id. */
	private String seedOrder() throws Exception {
		String arr = "[{\"shopName\":\"鸭血粉丝汤馆\",\"foodName\":\"鸭血粉丝汤\",\"foodCount\":\"1\",\"foodPrice\":\"15\"}]";
		// Returns the orderId that the server sends back under data.
		return serverGet("ShopDetailServlet?code=9&uid=1&shopId=3&id=1&orderPrice=18.5&orderCount=1&arr="
				+ URLEncoder.encode(arr, StandardCharsets.UTF_8)).getJSONObject("data").getString("orderId");
	}

	/** Me tab, log in, 我的订单, its list loaded. */
	private static OrderActivity openMyOrders() {
		MainActivity main = launch(MainActivity.class, new Intent());
		((ViewGroup) main.findViewById(R.id.ll_bottom)).getChildAt(2).performClick();
		click(main, R.id.btn_login);
		logIn(main);
		click(main, R.id.ll_my_order);
		OrderActivity orders = next(main, OrderActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) orders.findViewById(R.id.pull_refresh_list);
		// Waits for rows and for the refresh to end, so a later load cannot replace the rows under
		// the test.
		waitUntil(() -> pull.getRefreshableView().getCount() > 0 && !pull.isRefreshing());
		return orders;
	}

	/** Home's first shop (鸭血粉丝汤馆, up_price 15): one 鸭血粉丝汤 and one 鸭油烧饼, to payment. */
	private static ConfirmFoodActivity toConfirmFood() {
		ShopDetailActivity shop = openFirstShop();
		ListView menu = (ListView) shop.findViewById(R.id.list_view);
		row(menu, 2).performClick();
		// These two menu positions hold the two foods; idle lets the cart update before payment is
		// tapped.
		row(menu, 5).performClick();
		idle();
		click(shop, R.id.btn_to_payment);
		return next(shop, ConfirmFoodActivity.class);
	}

	/** The same foods confirmed; to payment logs in first, then opens the order. */
	private static ConfirmOrderActivity toConfirmOrder() {
		ConfirmFoodActivity confirm = toConfirmFood();
		// Logged out, this first tap leads to login, and the second tap, after logging in, opens
		// the order.
		click(confirm, R.id.btn_to_payment);
		logIn(confirm);
		click(confirm, R.id.btn_to_payment);
		ConfirmOrderActivity order = next(confirm, ConfirmOrderActivity.class);
		// The order screen shows a dialog while loading, and the test waits until it has closed.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return order;
	}

	/** The address list opened from the order screen, one row tapped and handed back. */
	private static void pickAddress(ConfirmOrderActivity order, int index) {
		click(order, R.id.ll_address);
		AddressManageActivity addresses = next(order, AddressManageActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.list_view);
		// Two addresses are expected; index picks one of them.
		waitUntil(() -> list.getCount() == 2);
		list.performItemClick(row(list, index), index, index);
		returnResult(order, addresses);
	}

	/** The bottom bar's count and total (the rows have a tv_total_price too). */
	private static void assertTotals(Activity confirm, String count, String total) {
		// Scoped to the bottom bar because the cart rows also hold a tv_total_price.
		View bar = confirm.findViewById(R.id.ll_bottom_bar);
		assertEquals(count, ((TextView) bar.findViewById(R.id.tv_shopping_count)).getText().toString());
		assertEquals(total, ((TextView) bar.findViewById(R.id.tv_total_price)).getText().toString());
	}

	/** A cart row as drawn again from the list's entries: name, count and price. */
	private static String rowWithPrice(ListView list, int index) {
		View row = row(list, index);
		// Uses rows for the name and count, then adds the row's own tv_total_price.
		return rows(list).get(index) + " " + ((TextView) row.findViewById(R.id.tv_total_price)).getText();
	}

	/** Each row's name, with its count when it shows one ("X1"). */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Footer views are left out of the count, so only data rows are read.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = row(list, i);
			TextView name = (TextView) row.findViewById(R.id.tv_name);
			TextView count = (TextView) row.findViewById(R.id.tv_count);
			if (name == null) {
				// A row without tv_name is a header, read from tv_type.
				rows.add(((TextView) row.findViewById(R.id.tv_type)).getText().toString());
			} else if (count != null && count.getText().toString().startsWith("X")) {
				rows.add(name.getText() + " " + count.getText());
			} else {
				rows.add(name.getText().toString());
			}
		}
		return rows;
	}
}
