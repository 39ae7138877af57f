package com.calleno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppTestBase;
import com.calleno.R;
import com.calleno.ui.shop.CategoryActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void homeListsTheCityShopsWithDistancesAndOpensACategory() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.04);
		here.setLongitude(118.78);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity main = launch(MainActivity.class, new Intent());
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() > 1);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 5000);
		TextView distance = (TextView) list.getChildAt(1).findViewById(R.id.tv_distance);
		System.out.println("row: " + ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText() + " " + distance.getText());
		assertTrue(distance.getText().toString().matches("[0-9.]+(米|千米)"));

		main.findViewById(R.id.ll_type_2).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("type", 0));
	}
}
