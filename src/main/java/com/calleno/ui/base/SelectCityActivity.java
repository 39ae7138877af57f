/*
 * Lets the user pick a city and returns it as a City object in the "city" result extra. The list
 * header shows the stored current city, up to twelve hot cities in four rows of three, and a
 * search box. onResume posts a delayed message, and DelayHandler resets mIndex to page 1 and calls
 * onLoad while mRefreshDataRequired is true. onLoad's success clears that flag, and onRestart sets
 * it again. Page 1 fills the hot cities from "data1" and the list from "data2", and reaching the
 * last row raises mIndex and appends the next page. Typing hides the current-city and hot-city
 * sections and shows a filtered list; clearing the text restores them.
 */
package com.calleno.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.CityAdapter;
import com.calleno.bean.City;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCityActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	protected static final String TAG = SelectCityActivity.class.getSimpleName();
	
	// view
	private LinearLayout emptyView;
	private EditText etSearch;
	private ImageView ivClear;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	
	/**
	 * Row for the stored current city; tvCity's tag holds a City built from stored values so a tap
	 * can return it.
	 */
	private LinearLayout llCityInfo;
	private TextView tvCity;
	
	/**
	 * Container for four hot-city rows of three text views each, so at most twelve hot cities can
	 * be shown.
	 */
	private LinearLayout llHotCity;
	private LinearLayout llHotCity1;
	private TextView tvHotCity1;
	private TextView tvHotCity2;
	private TextView tvHotCity3;
	private LinearLayout llHotCity2;
	private TextView tvHotCity4;
	private TextView tvHotCity5;
	private TextView tvHotCity6;
	private LinearLayout llHotCity3;
	private TextView tvHotCity7;
	private TextView tvHotCity8;
	private TextView tvHotCity9;
	private LinearLayout llHotCity4;
	private TextView tvHotCity10;
	private TextView tvHotCity11;
	private TextView tvHotCity12;

	private CityAdapter mAdapter;
	private LayoutInflater mInflater;

	/**
	 * Holds City objects from the "data2" pages; search and onItemClick cast entries back to City.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	
	/**
	 * Hot cities from the "data1" part of a page-1 response, shown by onUpdateHotCityList.
	 */
	protected ArrayList<City> mHotCityList = new ArrayList<City>();

	protected boolean searching = false;

	protected ArrayList<Object> mSuggestionList = new ArrayList<Object>();

	private CityAdapter mSuggestionAdapter;

	/**
	 * Page number sent with each request: DelayHandler and onRefresh set it to 1,
	 * onLastItemVisible raises it, and onSuccess uses it to decide between replacing and
	 * appending.
	 */
	private int mIndex = 1;
	
	/**
	 * Starts true so the first resume loads; a successful load clears it and onRestart sets it
	 * again.
	 */
	private boolean mRefreshDataRequired = true;
	
	private DelayHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);
	}

	@Override
	public void onInit() {
		mHandler = new DelayHandler();
		mInflater = getLayoutInflater();

		setTitle("选择城市");
		setUp();
	}

	@Override
	public void onFindViews() {
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);

		View header = mInflater.inflate(R.layout.item_city_header, null);
		etSearch = (EditText) header.findViewById(R.id.et_search);
		ivClear = (ImageView) header.findViewById(R.id.iv_clear);

		llCityInfo = (LinearLayout) header.findViewById(R.id.ll_city_info);
		tvCity = (TextView) header.findViewById(R.id.tv_city);
		
		llHotCity = (LinearLayout) header.findViewById(R.id.ll_hot_city);
		llHotCity1 = (LinearLayout) header.findViewById(R.id.ll_hot_city_1);
		tvHotCity1 = (TextView) header.findViewById(R.id.tv_hot_city_1);
		tvHotCity2 = (TextView) header.findViewById(R.id.tv_hot_city_2);
		tvHotCity3 = (TextView) header.findViewById(R.id.tv_hot_city_3);
		llHotCity2 = (LinearLayout) header.findViewById(R.id.ll_hot_city_2);
		tvHotCity4 = (TextView) header.findViewById(R.id.tv_hot_city_4);
		tvHotCity5 = (TextView) header.findViewById(R.id.tv_hot_city_5);
		tvHotCity6 = (TextView) header.findViewById(R.id.tv_hot_city_6);
		llHotCity3 = (LinearLayout) header.findViewById(R.id.ll_hot_city_3);
		tvHotCity7 = (TextView) header.findViewById(R.id.tv_hot_city_7);
		tvHotCity8 = (TextView) header.findViewById(R.id.tv_hot_city_8);
		tvHotCity9 = (TextView) header.findViewById(R.id.tv_hot_city_9);
		llHotCity4 = (LinearLayout) header.findViewById(R.id.ll_hot_city_4);
		tvHotCity10 = (TextView) header.findViewById(R.id.tv_hot_city_10);
		tvHotCity11 = (TextView) header.findViewById(R.id.tv_hot_city_11);
		tvHotCity12 = (TextView) header.findViewById(R.id.tv_hot_city_12);
		

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.addHeaderView(header);
	}

	@Override
	public void onInitViewData() {
		tvCity.setText(mSpUtil.getCityName());
		
		// The tag lets a tap on the current city go through the same onClick path as a hot city.
		City city = new City();
		city.cityId = mSpUtil.getCityId();
		city.cityName = mSpUtil.getCityName();
		tvCity.setTag(city);
		
		// Every hot-city row and slot starts hidden; onUpdateHotCityList only turns on the ones it
		// fills.
		llHotCity1.setVisibility(View.GONE);
		llHotCity2.setVisibility(View.GONE);
		llHotCity3.setVisibility(View.GONE);
		llHotCity4.setVisibility(View.GONE);
		tvHotCity1.setVisibility(View.GONE);
		tvHotCity2.setVisibility(View.GONE);
		tvHotCity3.setVisibility(View.GONE);
		tvHotCity4.setVisibility(View.GONE);
		tvHotCity5.setVisibility(View.GONE);
		tvHotCity6.setVisibility(View.GONE);
		tvHotCity7.setVisibility(View.GONE);
		tvHotCity8.setVisibility(View.GONE);
		tvHotCity9.setVisibility(View.GONE);
		tvHotCity10.setVisibility(View.GONE);
		tvHotCity11.setVisibility(View.GONE);
		tvHotCity12.setVisibility(View.GONE);

		mAdapter = new CityAdapter(getActivity(), items);

		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);

	}

	@Override
	public void onBindListener() {
		etSearch.setOnFocusChangeListener(this);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				ivClear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
				if (!searching) {
					if (!TextUtils.isEmpty(editable.toString())) {
						mIndex = 1;
						requestSearchSuggestion();
					} else {
						// Brings back the sections that requestSearchSuggestion hid, then shows
						// the full adapter again.
						mSuggestionList.clear();
						llCityInfo.setVisibility(View.VISIBLE);
						llHotCity.setVisibility(View.VISIBLE);
						mListView.setAdapter(mAdapter);
					}
				}
			}
		});

		ivClear.setOnClickListener(this);
		tvCity.setOnClickListener(this);
		tvHotCity1.setOnClickListener(this);
		tvHotCity2.setOnClickListener(this);
		tvHotCity3.setOnClickListener(this);
		tvHotCity4.setOnClickListener(this);
		tvHotCity5.setOnClickListener(this);
		tvHotCity6.setOnClickListener(this);
		tvHotCity7.setOnClickListener(this);
		tvHotCity8.setOnClickListener(this);
		tvHotCity9.setOnClickListener(this);
		tvHotCity10.setOnClickListener(this);
		tvHotCity11.setOnClickListener(this);
		tvHotCity12.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		// Reaching the last row loads the next page and appends it to the list.
		mPullRefreshListView.setOnLastItemVisibleListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		onRefreshData();
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		if (focus && (view instanceof EditText)) {
			EditText et = (EditText)view;
			Selection.setSelection(et.getEditableText(), et.getEditableText().length());
		}
	}

	@SuppressWarnings("unchecked")
	public void onLoad() {
		String tag = "tag_request_city_list";
		final com.calleno.net.Callback callback = new com.calleno.net.Callback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(BaseResponse response) {
				// Clearing the flag stops later resumes from reloading until onRestart sets it
				// again.
				mRefreshDataRequired = false;

				// Only page 1 clears the list and the hot cities and reads them anew from "data1".
				// Later pages append "data2" entries to the existing list.
				if (mIndex == 1) {
					items.clear();
					mHotCityList.clear();
					List<City> list = response.getListResponse("data1", new TypeToken<List<City>>() {
					});
					if (list != null && list.size() > 0) {
						mHotCityList.addAll(list);
						onUpdateHotCityList();
					}
				}
				
				// Read on every page, so each page's "data2" cities are added to the list.
				List<City> list = response.getListResponse("data2", new TypeToken<List<City>>() {
				});
				if (list != null && list.size() > 0) {
					items.addAll(list);
				} else {
					// Also runs when a later page comes back empty; ListView shows the empty view
					// only while the adapter has no rows.
					mListView.setEmptyView(emptyView);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPreExecute() {		
			}

			@Override
			public void onFinished() {
				// Runs after success and after failure.
				mPullRefreshListView.onRefreshComplete();
			}

			// On failure the list stays as it was and mRefreshDataRequired stays true, so the next
			// resume reloads page 1.
			@Override
			public void onFailed(String msg) {
			}
			
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "HomeServlet");
				params.put("code", "6");
				// Read when the request is built, so it uses whatever mIndex holds at that moment.
				params.put("page", Integer.toString(mIndex));
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				return params;
			}
		};

		NetRequest.getInstance(getActivity()).get(callback, tag);
	}
	
	/**
	 * Fills hot-city slots in list order and shows one row per three cities, rounding up. For
	 * example, 7 cities give 7 % 3 = 1, so 7 / 3 + 1 = 3 rows, and slots 1 to 7 show.
	 */
	protected void onUpdateHotCityList() {
		int length = mHotCityList.size();
		int num = 0;
		if (length%3 == 0) {
			num = length/3;
		} else {
			num = length/3 + 1;
		}
		
		// Rows past the fourth and cities past the twelfth fall through their switches and are not
		// shown.
		for (int i=0; i<num; i++) {
			switch (i) {
			case 0:
				llHotCity1.setVisibility(View.VISIBLE);
				break;
			case 1:
				llHotCity2.setVisibility(View.VISIBLE);
				break;
			case 2:
				llHotCity3.setVisibility(View.VISIBLE);
				break;
			case 3:
				llHotCity4.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		// Each slot's tag holds its City, which onClick passes to backToHome.
		for (int i=0; i<length; i++) {
			City city = mHotCityList.get(i);
			switch (i) {
			case 0:
				tvHotCity1.setText(city.cityName);
				tvHotCity1.setTag(city);
				tvHotCity1.setVisibility(View.VISIBLE);
				break;
			case 1:
				tvHotCity2.setText(city.cityName);
				tvHotCity2.setTag(city);
				tvHotCity2.setVisibility(View.VISIBLE);
				break;
			case 2:
				tvHotCity3.setText(city.cityName);
				tvHotCity3.setTag(city);
				tvHotCity3.setVisibility(View.VISIBLE);
				break;
			case 3:
				tvHotCity4.setText(city.cityName);
				tvHotCity4.setTag(city);
				tvHotCity4.setVisibility(View.VISIBLE);
				break;
			case 4:
				tvHotCity5.setText(city.cityName);
				tvHotCity5.setTag(city);
				tvHotCity5.setVisibility(View.VISIBLE);
				break;
			case 5:
				tvHotCity6.setText(city.cityName);
				tvHotCity6.setTag(city);
				tvHotCity6.setVisibility(View.VISIBLE);
				break;
			case 6:
				tvHotCity7.setText(city.cityName);
				tvHotCity7.setTag(city);
				tvHotCity7.setVisibility(View.VISIBLE);
				break;
			case 7:
				tvHotCity8.setText(city.cityName);
				tvHotCity8.setTag(city);
				tvHotCity8.setVisibility(View.VISIBLE);
				break;
			case 8:
				tvHotCity9.setText(city.cityName);
				tvHotCity9.setTag(city);
				tvHotCity9.setVisibility(View.VISIBLE);
				break;
			case 9:
				tvHotCity10.setText(city.cityName);
				tvHotCity10.setTag(city);
				tvHotCity10.setVisibility(View.VISIBLE);
				break;
			case 10:
				tvHotCity11.setText(city.cityName);
				tvHotCity11.setTag(city);
				tvHotCity11.setVisibility(View.VISIBLE);
				break;
			case 11:
				tvHotCity12.setText(city.cityName);
				tvHotCity12.setTag(city);
				tvHotCity12.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Keeps a city when its name contains the text (case-sensitive) or, failing that, when its
	 * chars value equals the whole text, ignoring case. For example, chars "BJ" matches "bj" but
	 * not "b". Null entries are skipped.
	 */
	public void requestSearchSuggestion() {
		String search = etSearch.getText().toString();
		searching = true;
		mSuggestionList.clear();
		// Hides the current-city and hot-city sections so only matches show below the search box.
		llCityInfo.setVisibility(View.GONE);
		llHotCity.setVisibility(View.GONE);
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				City city = (City) items.get(i);
				if (city != null) {
					if (!TextUtils.isEmpty(city.cityName) && city.cityName.contains(search)) {
						mSuggestionList.add(city);
					} else if (!TextUtils.isEmpty(city.chars)) {
						String key = city.chars.toLowerCase();
						if (key.equalsIgnoreCase(search)) {
							mSuggestionList.add(city);
						}
					}
				}
			}
		}

		// A new adapter is built each time; the full one comes back only when the text is cleared.
		mSuggestionAdapter = new CityAdapter(getActivity(), mSuggestionList);
		mListView.setAdapter(mSuggestionAdapter);
		searching = false;
	}	

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mIndex = 1;
		onLoad();
	}

	@Override
	public void onLastItemVisible() {
		mIndex++;
		onLoad();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Setting empty text runs afterTextChanged, which restores the header sections and the
		// full list.
		case R.id.iv_clear:
			etSearch.setText(null);
			
			break;
		// The current city and all twelve hot-city views return the City stored in their tag.
		case R.id.tv_city:
		case R.id.tv_hot_city_1:
		case R.id.tv_hot_city_2:
		case R.id.tv_hot_city_3:
		case R.id.tv_hot_city_4:
		case R.id.tv_hot_city_5:
		case R.id.tv_hot_city_6:
		case R.id.tv_hot_city_7:
		case R.id.tv_hot_city_8:
		case R.id.tv_hot_city_9:
		case R.id.tv_hot_city_10:
		case R.id.tv_hot_city_11:
		case R.id.tv_hot_city_12:
			City city = (City) v.getTag();
			backToHome(city);
			break;
		}
	}
	
	/**
	 * A null City is ignored and the activity stays open.
	 */
	private void backToHome(City city) {
		if (city != null) {
			Intent data = new Intent();
			// Passed as an extra, so City must be Serializable or Parcelable for this putExtra
			// overload to apply.
			data.putExtra("city", city);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The header row yields null here because it was added without data, so backToHome ignores
		// a tap on it.
		City city = (City) parent.getItemAtPosition(position);
		backToHome(city);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mRefreshDataRequired = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void onRefreshData() {
		// Waits 200 ms before loading page 1. The handler loads only if mRefreshDataRequired is
		// still true then.
		mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 200);
	}
	
	private class DelayHandler extends Handler {
		public static final int DELAY_AUTO_REFRESH = 10001;
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELAY_AUTO_REFRESH:
				if (mRefreshDataRequired) {
					// Resets to page 1 so onSuccess clears the list and reloads the hot cities
					// instead of appending.
					mIndex = 1;
					onLoad();
				}
				break;
			}
		}
	}

}
