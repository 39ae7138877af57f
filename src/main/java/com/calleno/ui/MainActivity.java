/*
 * Holds the three tab pages as fragments in one container and switches by showing one and hiding
 * the rest, so each page keeps its views and state. onInit saves the last known position, then
 * either reuses the fragments the FragmentManager restored under the tab names or makes new ones,
 * which onInitViewData adds once. Results of activities started for the pages arrive here and go
 * to HomeFragment or MeFragment by request code.
 */
package com.calleno.ui;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.City;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.SelectAreaActivity;
import com.calleno.util.UiHelper;

/**
 * The start: a tab bar over three pages, home, pay and me.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the city picker; a result under it sets the new city with the whole-city
	 * area.
	 */
	private static final int REQUEST_CHANGE_CITY = 1001;

	private static final String[] TAB_NAMES = { "首页", "结账", "我的" };
	private static final int[] TAB_ICONS = { R.drawable.ic_home, R.drawable.ic_pay, R.drawable.ic_me };

	private HomeFragment mHomeFragment;
	private MeFragment mMeFragment;
	private Fragment[] mFragments;
	/**
	 * Three tabs, matching TAB_NAMES, TAB_ICONS and mFragments by index.
	 */
	private View[] mTabs = new View[3];
	private LinearLayout llBottom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public void onInit() {
		saveLastLocation();
		// An Activity made anew from its saved state finds its pages kept, with their own saved
		// state, under their tab names.
		mHomeFragment = (HomeFragment) getFragmentManager().findFragmentByTag(TAB_NAMES[0]);
		if (mHomeFragment != null) {
			mMeFragment = (MeFragment) getFragmentManager().findFragmentByTag(TAB_NAMES[2]);
			// The pay page is found only by its tag, as no field keeps it.
			mFragments = new Fragment[] { mHomeFragment, getFragmentManager().findFragmentByTag(TAB_NAMES[1]),
					mMeFragment };
			return;
		}
		mHomeFragment = new HomeFragment();
		mMeFragment = new MeFragment();
		mFragments = new Fragment[] { mHomeFragment, new PayFragment(), mMeFragment };
	}

	/**
	 * Keeps the device's last known position, so shop rows show their distance from it.
	 */
	private void saveLastLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// GPS is tried first, and the network fix is used only when GPS has none.
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				mSpUtil.setLatLng(location.getLatitude(), location.getLongitude());
			}
		} catch (SecurityException e) {
			// Without location permission, getLastKnownLocation throws; no position is saved then,
			// and any earlier saved one stays.
			e.printStackTrace();
		}
	}

	@Override
	public void onFindViews() {
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < mTabs.length; i++) {
			// Inflated with llBottom as parent so its layout params apply, then attached by
			// addView.
			mTabs[i] = inflater.inflate(R.layout.item_tab, llBottom, false);
			llBottom.addView(mTabs[i]);
		}
	}

	@Override
	public void onInitViewData() {
		for (int i = 0; i < mTabs.length; i++) {
			((ImageView) mTabs[i].findViewById(R.id.iv_tab)).setImageResource(TAB_ICONS[i]);
			((TextView) mTabs[i].findViewById(R.id.tv_tab)).setText(TAB_NAMES[i]);
			// The tag holds the index that onClick passes to showTab.
			mTabs[i].setTag(i);
		}
		// Restored fragments are already added, so adding happens only on a fresh start, each
		// under its tab name for findFragmentByTag in onInit.
		if (!mFragments[0].isAdded()) {
			getFragmentManager().beginTransaction().add(R.id.realtabcontent, mFragments[0], TAB_NAMES[0])
					.add(R.id.realtabcontent, mFragments[1], TAB_NAMES[1])
					.add(R.id.realtabcontent, mFragments[2], TAB_NAMES[2]).commit();
		}
		showTab(0);
	}

	@Override
	public void onBindListener() {
		for (View tab : mTabs) {
			tab.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		showTab((Integer) v.getTag());
	}

	/**
	 * Example: showTab(1) shows the pay page, hides home and me, and colours tab 1 orange and the
	 * others gray, all in one commit.
	 */
	private void showTab(int index) {
		android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			if (i == index) {
				transaction.show(mFragments[i]);
			} else {
				transaction.hide(mFragments[i]);
			}
			mTabs[i].setSelected(i == index);
			((TextView) mTabs[i].findViewById(R.id.tv_tab)).setTextColor(getResources()
					.getColor(i == index ? R.color.orange : R.color.gray));
		}
		transaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CHANGE_CITY) {
			// The change-city row of the home's area window asks for this result.
			if (resultCode == RESULT_OK && data != null) {
				// The picked City arrives in the "city" extra.
				City city = (City) data.getSerializableExtra("city");
				if (city != null) {
					mSpUtil.setCity(city);
					mSpUtil.setArea(SelectAreaActivity.WHOLE_CITY);
					mHomeFragment.onRegionChanged();
				}
			}
		} else if (requestCode == UiHelper.REQUEST_PICK_IMAGE || requestCode == UiHelper.REQUEST_TAKE_IMAGE
				|| requestCode == UiHelper.REQUEST_CROP_IMAGE) {
			// The avatar's pick, camera and crop are started from this Activity for MeFragment.
			mMeFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
