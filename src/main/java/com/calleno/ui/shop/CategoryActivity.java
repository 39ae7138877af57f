/*
 * Shows a paged list of shops whose type and title come from the launching intent, loading each
 * page through a "ClassifyServlet" request. Pulling to refresh resets to page 1 and replaces the
 * list, while reaching the last row asks for the next page and appends it. The page number mIndex,
 * the mLoading flag and the items list are shared between the request callbacks and the list
 * listeners. Each resume posts a delayed message that starts the list's refreshing only while
 * mRefreshDataRequired is set; a successful load clears that flag and onRestart sets it again.
 */
package com.calleno.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.bean.Shop;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @category 商铺分类
 *
 */
public class CategoryActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	protected static final String TAG = CategoryActivity.class.getSimpleName();
	
	private LinearLayout emptyView;

	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;

	private LayoutInflater mInflater;

	private HotShopAdapter mAdapter;
	
	/**
	 * Backing list handed to the adapter, so every change here is followed by notifyDataSetChanged
	 * to keep the rows in step.
	 */
	private ArrayList<Shop> items = new ArrayList<Shop>();

	/**
	 * One-based page number sent as "page": onRefresh sets it to 1, onLastItemVisible raises it,
	 * and a failed or empty later page lowers it again.
	 */
	private int mIndex = 1;

	/**
	 * True while a page loads, so the last row showing again meanwhile asks for no other page.
	 */
	private boolean mLoading;
	
	private String mTitle;
	/**
	 * Sent as "shopType"; it stays 0 when the intent carries no "type" extra.
	 */
	private int mType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
	}

	@Override
	public void onInit() {
		mHandler = new DelayHandler();
		mInflater = getLayoutInflater();
		Intent intent = getIntent();
		if (intent != null) {
			mType = intent.getIntExtra("type", 0);
			mTitle = intent.getStringExtra("title");
		}
		// mTitle stays null when there is no intent or no "title" extra.
		setTitle(mTitle);
		setUp();
	}

	@Override
	public void onFindViews() {
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setOnLastItemVisibleListener(this);
		mListView = mPullRefreshListView.getRefreshableView();
	}

	@Override
	public void onInitViewData() {
		mAdapter = new HotShopAdapter(getActivity(), items);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBindListener() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume schedules the auto refresh, but the handler acts only while
		// mRefreshDataRequired is true.
		onRefreshData();
	}

	private DelayHandler mHandler;

	/**
	 * Starts true so the first resume loads; onSuccess clears it and onRestart sets it again.
	 */
	private boolean mRefreshDataRequired = true;

	public void onLoad() {
		final String tag = "tag_request_favorite";

		NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "ClassifyServlet");
				map.put("code", "1");
				// For example, a refresh followed by two last-row loads leaves mIndex at 3, so
				// "page" is "3".
				map.put("page", Integer.toString(mIndex));
				map.put("hardware", "1");
				map.put("shopType", Integer.toString(mType));
				map.put("cityId", mSpUtil.getCityId());
				return map;
			}

			@Override
			public void onFailed(String content) {
				// The page that failed is asked for again when the last row shows next time.
				if (mIndex > 1) {
					mIndex--;
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {

				mRefreshDataRequired = false;

				// Only a first page replaces the list; later pages append.
				if (mIndex == 1) {
					items.clear();
				}

				List<Shop> shops = response.getListResponse("data",
						new TypeToken<List<Shop>>() {
						});
				if (shops != null && shops.size() > 0) {
					items.addAll(shops);
					mAdapter.notifyDataSetChanged();
				} else {
					// A missing or empty page attaches the empty view; an empty first page has
					// emptied the list. An empty later page is asked for again next time.
					mListView.setEmptyView(emptyView);
					mAdapter.notifyDataSetChanged();
					if (mIndex > 1) {
						mIndex--;
					}
				}
			}

			@Override
			public void onPreExecute() {
				mLoading = true;
			}

			@Override
			public void onFinished() {
				mLoading = false;
				mPullRefreshListView.onRefreshComplete();
			}
		}, tag);

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Going back to page 1 makes onSuccess clear the old items before the new first page is
		// added.
		mIndex = 1;
		onLoad();

	}

	@Override
	public void onLastItemVisible() {
		// Moves to the next page once the last load is done. onSuccess then appends because
		// mIndex is no longer 1.
		if (mLoading) {
			return;
		}
		mIndex++;
		onLoad();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_up:

			break;

		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen lets the next resume's delayed refresh run again.
		mRefreshDataRequired = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void onRefreshData() {
		// The message is handled 200 ms later by DelayHandler, not inside onResume itself.
		mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 200);
	}

	private class DelayHandler extends Handler {
		public static final int DELAY_AUTO_REFRESH = 10001;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DELAY_AUTO_REFRESH:
				// Skips when data was already loaded since the last restart, or when the list is
				// already refreshing, so repeated resumes do not stack refreshes.
				if (mRefreshDataRequired
						&& !mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.demo();
					mPullRefreshListView.setRefreshing(false);
				}
				break;

			default:
				break;
			}
		}

	}
}
