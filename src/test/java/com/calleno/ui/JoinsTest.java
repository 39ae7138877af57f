/*
 * Two screen flows against the stub server. One opens the area picker from the add-address form,
 * filters it by typed text, clears the filter, picks an entry and hands the result back to the
 * form. The other opens shop 1's menu, logs in from it, and after the reload checks that the menu
 * holds the same number of foods, each id once.
 */
package com.calleno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.bean.Food;
import com.calleno.bean.Shop;
import com.calleno.ui.base.SelectAreaActivity;
import com.calleno.ui.shop.ShopDetailActivity;
import com.calleno.ui.user.AddAddressActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The area filter is on screen, and a reload after login shows the menu once.
 */
public class JoinsTest extends AppTestBase {

	@Test
	public void areaFilterNarrowsClearRestoresAndAPickReturnsTheArea() {
		AddAddressActivity form = launch(AddAddressActivity.class, new Intent());
		click(form, R.id.ll_city_area);
		SelectAreaActivity picker = next(form, SelectAreaActivity.class);
		ListView list = ((PullToRefreshListView) picker.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Seven entries are the full area list for the stub's city.
		waitUntil(() -> list.getAdapter().getCount() == 7);

		type(picker, R.id.et_search, "鼓");
		// Typing "鼓" leaves two entries, the second being 鼓楼区.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("鼓楼区", list.getAdapter().getItem(1));
		click(picker, R.id.iv_clear);
		assertEquals(7, list.getAdapter().getCount());

		type(picker, R.id.et_search, "楼");
		// Position 1 of the list filtered by "楼" is picked; the picker returns it as extra "area".
		list.performItemClick(null, 1, 1);
		assertEquals("鼓楼区", shadowOf(picker).getResultIntent().getStringExtra("area"));
		returnResult(form, picker);
		// The form shows the area once the picker's result reaches it.
		assertEquals("鼓楼区", text(form, R.id.tv_city_area));
	}

	@Test
	public void theReloadAfterLoginShowsEachFoodOnce() {
		Shop shop = new Shop();
		shop.waimai_id = "1";
		// Only waimai_id is set, the one field the menu request needs here.
		ShopDetailActivity detail = launch(ShopDetailActivity.class, new Intent().putExtra("shop", shop));
		ListView list = (ListView) detail.findViewById(R.id.list_view);
		waitUntil(() -> foods(list.getAdapter()) > 0);
		int foods = foods(list.getAdapter());

		// iv_action with no user logged in opens LoginActivity, which logIn then completes.
		click(detail, R.id.iv_action);
		returnResult(detail, logIn(detail));
		// The latest dialog is the reload's progress dialog, shown as soon as the login result
		// arrives.
		Dialog reloading = ShadowDialog.getLatestDialog();
		assertTrue(reloading.isShowing());
		waitUntil(() -> !reloading.isShowing());
		// Same count and no repeated id, so the reload replaced the menu instead of appending to
		// it.
		assertEquals(foods, ids(list.getAdapter()).size());
		assertEquals(foods, new HashSet<>(ids(list.getAdapter())).size());
	}

	/**
	 * Counts only Food entries; other rows in the menu adapter are ignored.
	 */
	private static int foods(ListAdapter adapter) {
		return ids(adapter).size();
	}

	private static List<Long> ids(ListAdapter adapter) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Food) {
				ids.add(((Food) adapter.getItem(i)).foodId);
			}
		}
		return ids;
	}
}
