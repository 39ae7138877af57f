/*
 * Popup that shows a grid of areas for the current city, plus a row for switching to another city.
 * A caller constructs it, calls init with the area list, then shows it with show. init has to run
 * first, because it finds the views that the other methods use. Tapping an area passes its string
 * to the OnSelectListener. Tapping the change-city row dismisses the popup and opens
 * SelectCityActivity for a result.
 */
package com.calleno.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.adapter.AreaAdapter;
import com.calleno.ui.base.SelectCityActivity;
import com.calleno.util.SpUtil;

import java.util.ArrayList;

public class SelectRegionPopupWindow extends BasePopupWindow implements AdapterView.OnItemClickListener,View.OnClickListener {
	public static final String TAG = SelectRegionPopupWindow.class.getSimpleName();

	private ScrollView svArea;
	private InnerGridView gvArea;
	private LinearLayout llChangeCity;
	private TextView tvCity,tvTemp;

	/**
	 * Items are cast to String when tapped, so the list must hold Strings.
	 */
	private ArrayList<Object> mAreaList = null;

	/**
	 * Set to the index of the last tapped area.
	 */
	public int mCurAreaPosition = 0;
	public int mCurRegionPosition = 0;
	public int mCurTmpAreaPosition = 0;
	public int mCurTmpRegionPosition = 0;
	private AreaAdapter mAreaAdapter;
	private OnSelectListener mOnSelectListener;
	public SelectRegionPopupWindow(Context context) {
		super(context, R.layout.dialog_select_region);

	}

	/**
	 * This constructor sets no OnSelectListener, so area taps are not forwarded to any listener.
	 */
	public SelectRegionPopupWindow(Context context, View.OnClickListener onclickListener) {
		super(context, onclickListener, R.layout.dialog_select_region);

	}
	
	public SelectRegionPopupWindow(Context context, OnSelectListener onSelectListener) {
		super(context, R.layout.dialog_select_region);
		mOnSelectListener = onSelectListener;
	}

	/**
	 * The order matters: views must be found before values are set and listeners attached, or
	 * those steps would hit null fields.
	 */
	public void init(ArrayList<Object> data) {
		mAreaList = data;
		initPopFindViews();
		initPopViewsValue();
		initPopViewsEvent();
	}

	public void initPopFindViews() {
		svArea = (ScrollView) contentView.findViewById(R.id.sv_area);
		gvArea = (InnerGridView) contentView.findViewById(R.id.gv_area);
		// Gives the grid its enclosing scroll view.
		gvArea.setParentScrollView(svArea);
		llChangeCity = (LinearLayout) contentView.findViewById(R.id.ll_change_city);
		tvCity = (TextView) contentView.findViewById(R.id.tv_city);
		tvTemp = (TextView) contentView.findViewById(R.id.tv_temp);

	}

	public void initPopViewsValue() {
		resetCity();
		initListView();
	}

	public void resetCity() {
		 // Public so the city label can be refreshed from preferences after the city changes,
		 // without rebuilding the popup.
		 tvCity.setText(SpUtil.getInstance(context).getCityName());
	}

	/**
	 * 区域数据加载
	 */
	private void initListView() {
		// With a null or empty list no adapter is set and the grid stays empty.
		if (mAreaList != null && mAreaList.size() > 0) {
			// The context must be an Activity, or this cast throws.
			mAreaAdapter = new AreaAdapter(((Activity) context), mAreaList);
			gvArea.setAdapter(mAreaAdapter);
		}
	}

	public void initPopViewsEvent() {
		llChangeCity.setOnClickListener(this);
		tvTemp.setOnClickListener(this);
		gvArea.setOnItemClickListener(this);
	}

	public void show(View view, int x, int y) {
		showAsDropDown(view, x, y);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 区域
		if (parent == gvArea) {
			mCurAreaPosition = position;
			String region = (String) mAreaList.get(mCurAreaPosition);
			// Nothing is forwarded when no listener was given.
			if (region != null && mOnSelectListener!=null) {
				mOnSelectListener.onSelectListener(region);
			}
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_change_city:
			// The popup is dismissed before the city screen opens.
			dismiss();
			toChangeCity();
			break;
		case R.id.tv_temp:
			dismiss();
			break;
		}
	}
	
	private void toChangeCity() {
		Intent intent = new Intent();
		intent.setClass(context, SelectCityActivity.class);
		((Activity) context).startActivityForResult(intent, 1001);
	}

	public interface OnSelectListener {
		public void onSelectListener(String region);

	}

}
