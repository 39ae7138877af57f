package com.calleno.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppController;
import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.adapter.SuggestionAdapter;
import com.calleno.bean.City;
import com.calleno.ui.BrowseImageActivity;
import com.calleno.ui.MainActivity;
import com.calleno.ui.SearchActivity;
import com.calleno.ui.order.ConfirmFoodActivity;
import com.calleno.util.SpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ShopJobsTest extends AppTestBase {

	@Test
	public void categoryListsItsShopsAndAPullReloadsPageOne() {
		MainActivity main = launch(MainActivity.class, new Intent());
		click(main, R.id.ll_type_2);
		CategoryActivity category = next(main, CategoryActivity.class);
		assertEquals("炒菜", text(category, R.id.tv_title));
		PullToRefreshListView pull = (PullToRefreshListView) category.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		waitUntil(() -> list.getCount() == 2 && !pull.isRefreshing());
		assertEquals(List.of("川味小厨", "金陵小炒"), names(list));

		pullDown(pull);
		assertTrue(pull.isRefreshing());
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(List.of("川味小厨", "金陵小炒"), names(list));

		// The saved city has no such shops: the next pull's empty page empties the list.
		City shanghai = new City();
		shanghai.cityId = "289";
		SpUtil.getInstance(category).setCity(shanghai);
		pullDown(pull);
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, category.findViewById(R.id.ll_no_data).getVisibility());
	}

	@Test
	public void searchShowsKeywordsSuggestionsResultsAndNoData() {
		MainActivity main = launch(MainActivity.class, new Intent());
		click(main, R.id.fl_search);
		SearchActivity search = next(main, SearchActivity.class);
		ListView keywords = (ListView) search.findViewById(R.id.lv_keywords);
		waitUntil(() -> keywords.getCount() == 4);
		TextView keyword = (TextView) row(keywords, 0).findViewById(R.id.tv_keyword_2);
		assertEquals("鸭血粉丝汤馆", keyword.getText().toString());

		ListView list = ((PullToRefreshListView) search.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		keyword.performClick();
		waitUntil(() -> list.getAdapter() instanceof HotShopAdapter && list.getCount() == 1);
		assertResult(list, "鸭血粉丝汤馆");

		type(search, R.id.et_search, "黄焖");
		waitUntil(() -> list.getAdapter() instanceof SuggestionAdapter && list.getCount() == 3);
		assertEquals(List.of("老街黄焖鸡米饭", "黄焖鸡米饭", "黄焖排骨米饭"), names(list));
		row(list, 2).findViewById(R.id.tv_name).performClick();
		waitUntil(() -> list.getAdapter() instanceof HotShopAdapter && list.getCount() == 1);
		assertResult(list, "老街黄焖鸡米饭");

		type(search, R.id.et_search, "火锅");
		click(search, R.id.tv_action);
		waitUntil(() -> search.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchResultsStayOnAFastTapPageInPlaceAndSuggestionsDoNotPage() {
		MainActivity main = launch(MainActivity.class, new Intent());
		click(main, R.id.fl_search);
		SearchActivity search = next(main, SearchActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();

		// Search tapped before the typed text's suggestions are due: the results stay.
		type(search, R.id.et_search, "肉");
		click(search, R.id.tv_action);
		waitUntil(() -> list.getAdapter() instanceof HotShopAdapter && list.getAdapter().getCount() == 10);
		settle();
		assertTrue(list.getAdapter() instanceof HotShopAdapter);

		// Scrolled down to the last row: the next page comes below, where the user is.
		list.setSelection(9);
		layout(list, 800);
		assertTrue(list.getFirstVisiblePosition() > 0);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> list.getAdapter().getCount() == 11);
		layout(list, 800);
		assertTrue(list.getFirstVisiblePosition() > 0);

		// The suggestions' last row shows: they stay, no result page replaces them.
		type(search, R.id.et_search, "黄焖");
		waitUntil(() -> list.getAdapter() instanceof SuggestionAdapter && list.getCount() == 3);
		row(list, 2);
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(List.of("老街黄焖鸡米饭", "黄焖鸡米饭", "黄焖排骨米饭"), names(list));
	}

	private static void assertResult(ListView list, String name) {
		assertEquals(List.of(name), names(list));
		String distance = ((TextView) list.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString();
		assertTrue(distance, distance.matches("[0-9.]+(米|千米)"));
	}

	@Test
	public void shopDetailShowsMenuAddsFoodsFavoritesAndBrowsesImages() throws Exception {
		ShopDetailActivity shop = openFirstShop();
		ListView menu = (ListView) shop.findViewById(R.id.list_view);
		assertEquals("鸭血粉丝汤馆", text(shop, R.id.tv_shop_title));
		assertEquals(List.of("【汤品】", "鸭血粉丝汤", "牛肉粉丝汤", "【点心】", "鸭油烧饼"), menuRows(menu));

		row(menu, 5).performClick();
		idle();
		assertBar(shop, "1", "¥3.50");
		click(shop, R.id.btn_to_payment);
		assertEquals("您选购的美食没有达到该商家的起送价格: ¥15", toast());
		row(menu, 2).performClick();
		idle();
		assertBar(shop, "2", "¥18.50");
		row(menu, 5).findViewById(R.id.tv_remove).performClick();
		idle();
		assertBar(shop, "1", "¥15.00");
		row(menu, 2).findViewById(R.id.tv_remove).performClick();
		idle();
		assertEquals(View.GONE, shop.findViewById(R.id.ll_bottom_bar).getVisibility());

		click(shop, R.id.iv_action);
		returnResult(shop, logIn(shop));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("【汤品】", "鸭血粉丝汤", "牛肉粉丝汤", "【点心】", "鸭油烧饼"), menuRows(menu));
		click(shop, R.id.iv_action);
		waitUntil(() -> "收藏成功".equals(toast()));
		JSONArray favorites = serverGet("MypronServlet?code=1&uid=1").getJSONArray("data");
		assertEquals("3", favorites.getJSONObject(0).getString("waimai_id"));
		click(shop, R.id.iv_action);
		waitUntil(() -> "取消收藏成功".equals(toast()));
		assertEquals(0, serverGet("MypronServlet?code=1&uid=1").getJSONArray("data").length());

		click(shop, R.id.iv_images);
		waitUntil(() -> shadowOf(shop).peekNextStartedActivity() != null);
		BrowseImageActivity browse = next(shop, BrowseImageActivity.class);
		assertEquals("1/1", text(browse, R.id.tv_index));
		assertEquals("【夫子庙】鸭血粉丝汤馆", text(browse, R.id.tv_desc));
	}

	@Test
	public void cartIsThereAgainAfterARestart() throws Exception {
		ShopDetailActivity shop = openFirstShop();
		ListView menu = (ListView) shop.findViewById(R.id.list_view);
		// Two 鸭血粉丝汤, a 牛肉粉丝汤 and a 鸭油烧饼; the 鸭油烧饼 taken off, a third 鸭血粉丝汤 and
		// the 鸭油烧饼 again added; in confirm food the 牛肉粉丝汤 cleared, the 鸭油烧饼 taken off.
		row(menu, 2).performClick();
		row(menu, 2).performClick();
		row(menu, 3).performClick();
		row(menu, 5).performClick();
		row(menu, 5).findViewById(R.id.tv_remove).performClick();
		row(menu, 2).performClick();
		row(menu, 5).performClick();
		idle();
		click(shop, R.id.btn_to_payment);
		ConfirmFoodActivity confirm = next(shop, ConfirmFoodActivity.class);
		ListView list = (ListView) confirm.findViewById(R.id.list_view);
		row(list, 2).findViewById(R.id.iv_clear).performClick();
		idle();
		row(list, 2).findViewById(R.id.iv_remove).performClick();
		idle();

		// The restart: Android makes the Application through Instrumentation and calls its onCreate;
		// the database file stays.
		AppController old = AppController.getInstance();
		old.getRequestQueue().stop();
		AppController fresh = (AppController) Instrumentation.newApplication(AppController.class, old.getBaseContext());
		fresh.onCreate();

		ShopDetailActivity again = openFirstShop();
		menu = (ListView) again.findViewById(R.id.list_view);
		assertEquals("3", ((TextView) row(menu, 2).findViewById(R.id.tv_count)).getText().toString());
		assertEquals(View.GONE, row(menu, 3).findViewById(R.id.tv_count).getVisibility());
		assertEquals(View.GONE, row(menu, 5).findViewById(R.id.tv_count).getVisibility());
		assertBar(again, "3", "¥45.00");
	}

	@Test
	public void foodDetailShowsTheServersFood() {
		ShopDetailActivity shop = openFirstShop();
		ListView menu = (ListView) shop.findViewById(R.id.list_view);
		assertTrue(row(menu, 2).performLongClick());
		FoodDetailActivity detail = next(shop, FoodDetailActivity.class);
		waitUntil(() -> text(detail, R.id.tv_desc).length() > 0);
		assertEquals("鸭血粉丝汤", text(detail, R.id.tv_title));
		assertEquals("老鸭汤底，鸭血嫩滑", text(detail, R.id.tv_desc));
		assertEquals("4.8分", text(detail, R.id.tv_score));
		assertEquals("260条", text(detail, R.id.tv_comment_count));
		assertEquals("¥15", text(detail, R.id.tv_price));
		assertEquals(View.GONE, shop.findViewById(R.id.ll_bottom_bar).getVisibility());
	}

	private static List<String> menuRows(ListView menu) {
		List<String> rows = new ArrayList<String>();
		layout(menu);
		for (int i = 1; i < menu.getCount() - 1; i++) {
			TextView type = (TextView) menu.getChildAt(i).findViewById(R.id.tv_type);
			TextView name = (TextView) menu.getChildAt(i).findViewById(R.id.tv_name);
			rows.add((type != null ? type : name).getText().toString());
		}
		return rows;
	}

	private static void assertBar(Activity shop, String count, String total) {
		assertEquals(View.VISIBLE, shop.findViewById(R.id.ll_bottom_bar).getVisibility());
		assertEquals(count, text(shop, R.id.tv_shopping_count));
		assertEquals(total, text(shop, R.id.tv_total_price));
	}

	private static List<String> names(ListView list) {
		layout(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	private static void layout(View view) {
		layout(view, 5000);
	}
}
