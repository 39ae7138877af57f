/*
 * Covers the home screen of MainActivity: the city's shop list with distances, category entries,
 * the shop row adapter's label and distance handling, the area and city choices, and the city
 * list's paging. start launches MainActivity and waits for the first shop load; the other helpers
 * read shop names from that list or open the region popup from the title. Because the list adapter
 * puts a non-shop row at position 0, every count and index here is offset by one.
 */
package com.calleno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.bean.City;
import com.calleno.bean.Shop;
import com.calleno.ui.base.SelectCityActivity;
import com.calleno.ui.shop.CategoryActivity;
import com.calleno.util.SpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

	/**
	 * Set by start; each test calls start before using it.
	 */
	private MainActivity main;
	private ListView shops;

	private void start() {
		main = launch(MainActivity.class, new Intent());
		shops = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// More than one row, because position 0 is not a shop and is there before any shop
		// arrives.
		waitUntil(() -> shops.getAdapter().getCount() > 1);
	}

	private List<String> shopNames() {
		List<String> names = new ArrayList<String>();
		// Starts at 1 to skip the non-shop row at position 0.
		for (int i = 1; i < shops.getAdapter().getCount(); i++) {
			names.add(((Shop) shops.getAdapter().getItem(i)).shopname);
		}
		return names;
	}

	private PopupWindow openRegionWindow() {
		main.findViewById(R.id.tv_title).performClick();
		// The popup is shown asynchronously, so the test polls until the latest one exists and is
		// showing.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void homeListsTheCityShopsWithDistancesAndOpensACategory() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0228);
		here.setLongitude(118.7855);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Set before start so the first load can already compute distances from this fix.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		start();
		assertEquals("南京 · 全城", text(main, R.id.tv_title));
		// Ten shops: the adapter count minus the non-shop row at 0.
		assertEquals(10, shops.getAdapter().getCount() - 1);
		// The first row, the best seller 鸭血粉丝汤馆, stands where the device is.
		View first = shops.getAdapter().getView(1, null, shops);
		assertEquals("鸭血粉丝汤馆", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("0米", ((TextView) first.findViewById(R.id.tv_distance)).getText().toString());

		main.findViewById(R.id.ll_type_3).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
		// The 3 in ll_type_3 is passed as the "type" extra, with the entry's label as the title.
		assertEquals(3, started.getIntExtra("type", 0));
		assertEquals("面食", started.getStringExtra("title"));
	}

	@Test
	public void shopRowsShowOnlyTheirOwnLabelsAndADistanceWithoutCoordinates() {
		start();
		Shop labelled = new Shop(), late = new Shop(), plain = new Shop();
		for (Shop shop : List.of(labelled, late, plain)) {
			shop.titleImg = "img/shop1.png";
		}
		labelled.icons = "img/icon_new.png";
		late.icons = "img/icon_late.png";
		for (Shop shop : List.of(labelled, late)) {
			// Xzuobiao holds the longitude and Yzuobiao the latitude, the same values as the fix
			// in the first test.
			shop.Xzuobiao = "118.7855";
			shop.Yzuobiao = "32.0228";
		}
		HotShopAdapter adapter = new HotShopAdapter(main, new ArrayList<Shop>(List.of(labelled, late, plain)));
		View row = adapter.getView(0, null, shops);
		ImageView label = (ImageView) row.findViewById(R.id.iv_label_1);
		// Labels load asynchronously; the row is reused below only once its label is drawn.
		waitUntil(() -> label.getVisibility() == View.VISIBLE && label.getDrawable() != null);

		// The row taken again for a shop with no labels and no coordinates.
		adapter.getView(2, row, shops);
		assertEquals(View.GONE, label.getVisibility());
		String distance = ((TextView) row.findViewById(R.id.tv_distance)).getText().toString();
		// A shop without coordinates still gets a distance text: digits and dots, then 米 or 千米.
		assertTrue(distance, distance.matches("[0-9.]+(米|千米)"));

		// A label that arrives after its row was taken for another shop stays off that row.
		adapter.getView(1, row, shops);
		// The row is bound to the late shop and then to the plain one before the late shop's label
		// can arrive.
		adapter.getView(2, row, shops);
		ImageView other = (ImageView) adapter.getView(1, null, shops).findViewById(R.id.iv_label_1);
		// A new row for the late shop is awaited so that its label load has finished before the
		// reused row is checked.
		waitUntil(() -> other.getDrawable() != null);
		assertEquals(View.GONE, label.getVisibility());
	}

	@Test
	public void areaAndCityChoicesReloadHome() {
		start();
		PopupWindow window = openRegionWindow();
		GridView areas = (GridView) window.getContentView().findViewById(R.id.gv_area);
		assertEquals("全城", areas.getAdapter().getItem(0));
		// Index 2, because item 0 is the whole-city choice.
		int qinhuai = 2;
		assertEquals("秦淮区", areas.getAdapter().getItem(qinhuai));
		areas.performItemClick(null, qinhuai, qinhuai);
		// 3 rows means the non-shop row plus two shops in the chosen area.
		waitUntil(() -> shops.getAdapter().getCount() == 3);
		assertEquals("南京 · 秦淮区", text(main, R.id.tv_title));
		assertTrue(shopNames().contains("金陵小炒") && shopNames().contains("鸭血粉丝汤馆"));

		window = openRegionWindow();
		window.getContentView().findViewById(R.id.ll_change_city).performClick();
		SelectCityActivity cities = next(main, SelectCityActivity.class);
		waitUntil(() -> "上海".equals(text(cities, R.id.tv_hot_city_3)));
		click(cities, R.id.tv_hot_city_3);
		// The city screen hands its choice back as an activity result, and home reloads from it.
		returnResult(main, cities);
		waitUntil(() -> shopNames().equals(java.util.Collections.singletonList("弄堂生煎")));
		assertEquals("上海 · 全城", text(main, R.id.tv_title));
		// The chosen city's id is saved to preferences, so later loads use it.
		assertEquals("289", SpUtil.getInstance(main).getCityId());
	}

	@Test
	public void cityListLoadsItsNextPageWhenItsLastRowShowsAndPageOneOnReturn() {
		start();
		openRegionWindow().getContentView().findViewById(R.id.ll_change_city).performClick();
		// Built by the test from the started Intent, so this test holds its controller and can
		// walk its lifecycle below.
		ActivityController<SelectCityActivity> screen = Robolectric.buildActivity(SelectCityActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SelectCityActivity cities = screen.get();
		PullToRefreshListView pull = (PullToRefreshListView) cities.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// 11 rows for page 1; the last one, at index 10, is shown before the idle scroll report.
		waitUntil(() -> list.getCount() == 11);
		row(list, 10);
		// As the list reports when a scroll stops with its last row shown.
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Two more rows, 13 in all, means page 2 was added after page 1.
		waitUntil(() -> list.getCount() == 13);
		assertEquals("西安", ((City) list.getItemAtPosition(11)).cityName);

		// The user leaves and comes back: page 1 again, with its six hot cities once.
		screen.pause().stop().restart().resume();
		waitUntil(() -> list.getCount() == 11);
		// Only six hot cities, so a seventh slot would mean the header was filled twice.
		assertEquals(View.GONE, cities.findViewById(R.id.tv_hot_city_7).getVisibility());
		list.performItemClick(row(list, 10), 10, 10);
		// A tapped city is returned as a serializable City under the "city" extra.
		assertEquals("武汉", ((City) shadowOf(cities).getResultIntent().getSerializableExtra("city")).cityName);
	}
}
