/*
 * The home tab page. A header above the hot shop list carries the search entry and eight category
 * cells. Shops load page by page from HomeServlet: mIndex is the page asked for, page 1 replaces
 * the list and later pages append to it. Pull-to-refresh resets to page 1, and reaching the last
 * row asks for the next page. The title's area window is filled from the same servlet, and the
 * area picked is saved through mSpUtil before the shops reload.
 */
package com.calleno.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.bean.Shop;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseFragment;
import com.calleno.ui.base.SelectAreaActivity;
import com.calleno.ui.shop.CategoryActivity;
import com.calleno.util.Utils;
import com.calleno.widget.SelectRegionPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页: the saved city and area as title (a tap picks the area), the search entry, the eight
 * categories and the hot shops of the area.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	/**
	 * Parallel to TYPE_ITEMS and TYPE_TEXTS: the same index labels a cell and is sent as category
	 * type i + 1.
	 */
	private static final String[] TYPE_NAMES = { "快餐", "炒菜", "面食", "西餐", "日料", "饮品", "夜宵", "水果" };
	private static final int[] TYPE_ITEMS = { R.id.ll_type_1, R.id.ll_type_2, R.id.ll_type_3,
			R.id.ll_type_4, R.id.ll_type_5, R.id.ll_type_6, R.id.ll_type_7, R.id.ll_type_8 };
	private static final int[] TYPE_TEXTS = { R.id.tv_type_1, R.id.tv_type_2, R.id.tv_type_3,
			R.id.tv_type_4, R.id.tv_type_5, R.id.tv_type_6, R.id.tv_type_7, R.id.tv_type_8 };

	private TextView tvTitle;
	private View flSearch;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private View mHeader;
	private HotShopAdapter mAdapter;
	private SelectRegionPopupWindow mRegionWindow;
	private ArrayList<Shop> items = new ArrayList<Shop>();
	/**
	 * Page number of the next load; 1 means the reply replaces the list.
	 */
	private int mIndex = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onInit() {
	}

	@Override
	public void onFindViews() {
		View v = getView();
		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		mListView = mPullRefreshListView.getRefreshableView();
		mHeader = LayoutInflater.from(mContext).inflate(R.layout.item_hot_header, null);
		flSearch = mHeader.findViewById(R.id.fl_search);
		// The header sits in the list as its first row, so list positions are offset by one.
		mListView.addHeaderView(mHeader);
	}

	@Override
	public void onInitViewData() {
		setTitle(mSpUtil.getCityName() + " · " + mSpUtil.getArea());
		for (int i = 0; i < TYPE_TEXTS.length; i++) {
			((TextView) mHeader.findViewById(TYPE_TEXTS[i])).setText(TYPE_NAMES[i]);
		}
		mAdapter = new HotShopAdapter(mContext, items);
		mListView.setAdapter(mAdapter);
		// The first load asks for page 1 of the saved area.
		onLoad();
	}

	@Override
	public void onBindListener() {
		tvTitle.setOnClickListener(this);
		flSearch.setOnClickListener(this);
		for (int id : TYPE_ITEMS) {
			mHeader.findViewById(id).setOnClickListener(this);
		}
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setOnLastItemVisibleListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The position may have been saved after the rows were made.
		mAdapter.resetLatLng();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == tvTitle) {
			requestAreas();
		} else if (v == flSearch) {
			startActivity(new Intent(mContext, SearchActivity.class));
		} else {
			// Scans the eight ids; for example, the third cell (ll_type_3) opens CategoryActivity
			// with type 3 and its own name as the title.
			for (int i = 0; i < TYPE_ITEMS.length; i++) {
				if (v.getId() == TYPE_ITEMS[i]) {
					Intent intent = new Intent(mContext, CategoryActivity.class);
					intent.putExtra("type", i + 1);
					intent.putExtra("title", TYPE_NAMES[i]);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * The city or area changed: the title and the shops follow.
	 */
	public void onRegionChanged() {
		setTitle(mSpUtil.getCityName() + " · " + mSpUtil.getArea());
		// Back to page 1, so the reply replaces the old area's shops instead of appending to them.
		mIndex = 1;
		onLoad();
	}

	private void requestAreas() {
		NetRequest.getInstance(mContext).get(new Callback() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(BaseResponse response) {
				ArrayList<Object> areas = new ArrayList<Object>();
				// WHOLE_CITY goes first, so the window always offers it, even when the reply has
				// no areas.
				areas.add(SelectAreaActivity.WHOLE_CITY);
				List<String> list = response.getListResponse("data", new TypeToken<List<String>>() {
				});
				if (list != null) {
					areas.addAll(list);
				}
				showRegionWindow(areas);
			}

			@Override
			public void onFailed(String msg) {
			}

			@Override
			public void onFinished() {
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "HomeServlet");
				params.put("code", "5");
				params.put("page", "1");
				params.put("hardware", "1");
				// Areas are asked for the saved city.
				params.put("cityId", mSpUtil.getCityId());
				return params;
			}
		}, "tag_request_area");
	}

	private void showRegionWindow(ArrayList<Object> areas) {
		mRegionWindow = new SelectRegionPopupWindow(getActivity(),
				new SelectRegionPopupWindow.OnSelectListener() {
					@Override
					public void onSelectListener(String region) {
						// The area is saved before onRegionChanged, which reads it back for the
						// title and the request.
						mRegionWindow.dismiss();
						mSpUtil.setArea(region);
						onRegionChanged();
					}
				});
		mRegionWindow.init(areas);
		mRegionWindow.show(tvTitle, 0, 0);
	}

	public void onLoad() {
		NetRequest.getInstance(mContext).get(new Callback() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(BaseResponse response) {
				// Page 1 replaces the list; any other page appends to it.
				if (mIndex == 1) {
					items.clear();
				}
				List<Shop> shops = response.getListResponse("data", new TypeToken<List<Shop>>() {
				});
				if (shops != null) {
					items.addAll(shops);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(String msg) {
			}

			@Override
			public void onFinished() {
				// onFinished runs after both success and failure, so the refresh indicator always
				// stops.
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "HomeServlet");
				params.put("code", "1");
				// Sends the page currently in mIndex, set by refresh, region change or scrolling.
				params.put("page", Integer.toString(mIndex));
				params.put("hardware", "1");
				params.put("cityId", mSpUtil.getCityId());
				params.put("area", Utils.encode(mSpUtil.getArea()));
				return params;
			}
		}, "tag_request_hot_shop");
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mIndex = 1;
		onLoad();
	}

	@Override
	public void onLastItemVisible() {
		// Reaching the last row asks for the next page, which onSuccess appends.
		mIndex++;
		onLoad();
	}
}
