/*
 * Lets the user pick an area of the stored city from a server list, narrow it by typing into a
 * search box in the list header, and return the chosen name as the "area" result extra. onResume
 * posts a delayed message, and DelayHandler calls onLoad only while mRefreshDataRequired is true.
 * A successful load clears that flag and onRestart sets it again, so the list is fetched on first
 * show and after the activity comes back from being stopped. Typing swaps the list's adapter
 * between the full list and a filtered suggestion list, and clearing the text puts the full list
 * back.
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

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.AreaAdapter;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAreaActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	protected static final String TAG = SelectAreaActivity.class.getSimpleName();
	
	// view
	private LinearLayout emptyView;
	/**
	 * The search box and the clear icon belong to the header inflated in onFindViews, not to the
	 * activity layout.
	 */
	private EditText etSearch;
	private ImageView ivClear;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;

	private AreaAdapter mAdapter;
	private LayoutInflater mInflater;

	/**
	 * Holds the area names as Strings; requestSearchSuggestion and onItemClick cast entries back
	 * to String.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();

	/**
	 * True only while requestSearchSuggestion runs, so text changes arriving in that window do not
	 * start another filter.
	 */
	protected boolean searching = false;

	protected ArrayList<Object> mSuggestionList = new ArrayList<Object>();

	private AreaAdapter mSuggestionAdapter;

	private int mIndex = 1;
	
	public static final String WHOLE_CITY = "全城";
	
	/**
	 * Starts true so the first resume loads; onLoad's success clears it and onRestart sets it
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

		setTitle("选择区域");
		setUp();
	}

	@Override
	public void onFindViews() {
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);

		// Inflated with no parent and added as a list header, so the search box scrolls with the
		// rows.
		View header = mInflater.inflate(R.layout.item_area_header, null);
		etSearch = (EditText) header.findViewById(R.id.et_search);
		ivClear = (ImageView) header.findViewById(R.id.iv_clear);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mListView = mPullRefreshListView.getRefreshableView();
		// On older Android versions a header must be added before setAdapter, which onInitViewData
		// calls.
		mListView.addHeaderView(header);
	}

	@Override
	public void onInitViewData() {

		// Built over the same items list that onLoad refills before calling notifyDataSetChanged.
		mAdapter = new AreaAdapter(getActivity(), items, 1);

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
				// Non-empty text filters the loaded areas; empty text drops the suggestions and
				// shows the full adapter again.
				if (!searching) {
					if (!TextUtils.isEmpty(editable.toString())) {
						mIndex = 1;
						requestSearchSuggestion();
					} else {
						mSuggestionList.clear();
						mListView.setAdapter(mAdapter);
					}
				}
			}
		});

		ivClear.setOnClickListener(this);

		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume schedules a load check rather than loading at once; see DelayHandler.
		onRefreshData();
	}

	@Override
	public void onFocusChange(View view, boolean focus) {
		if (focus && (view instanceof EditText)) {
			EditText et = (EditText)view;
			// Moves the cursor to the end of any existing text when the box gains focus.
			Selection.setSelection(et.getEditableText(), et.getEditableText().length());
		}
	}

	@SuppressWarnings("unchecked")
	public void onLoad() {
		String tag = "tag_request_area";
		final com.calleno.net.Callback callback = new com.calleno.net.Callback() {
			@Override
			public void onSuccess(BaseResponse response) {
				mRefreshDataRequired = false;
				// Each successful response replaces the whole list rather than appending to it.
				items.clear();
				List<String> list = response.getListResponse("data", new TypeToken<List<String>>() {
				});
				if (list != null && list.size() > 0) {
					items.addAll(list);
				} else {
					// The empty view is attached only when the response has no areas; ListView
					// shows it only while the adapter is empty.
					mListView.setEmptyView(emptyView);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPreExecute() {		
				toShowProgressMsg("正在获取区域...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
				mPullRefreshListView.onRefreshComplete();
			}

			// On failure nothing changes: items keep their old contents and mRefreshDataRequired
			// stays true, so the next resume tries again.
			@Override
			public void onFailed(String msg) {
			}
			
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "HomeServlet");
				params.put("code", "5");
				params.put("page", "1");
				params.put("hardware", "1");
				params.put("cityId", mSpUtil.getCityId());
				return params;
			}
		};

		NetRequest.getInstance(getActivity()).get(callback, tag);
	}

	/**
	 * Case-sensitive substring filter over the loaded names; for example "ab" keeps "xabc" but not
	 * "xAbc", and null or empty entries are skipped. A new adapter is set each time, so the list
	 * stays filtered until the text is cleared.
	 */
	public void requestSearchSuggestion() {
		String search = etSearch.getText().toString();
		searching = true;
		mSuggestionList.clear();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				String area = (String) items.get(i);
				if (!TextUtils.isEmpty(area) && area.contains(search)) {
					mSuggestionList.add(area);
				}
			}
		}

		mSuggestionAdapter = new AreaAdapter(getActivity(), mSuggestionList);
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
		case R.id.iv_clear:
			// Setting empty text runs afterTextChanged, which hides this icon and restores the
			// full list.
			etSearch.setText(null);
			
			break;
		}
	}
	
	/**
	 * An empty or null name is ignored and the activity stays open.
	 */
	private void backToUp(String area) {
		if (!TextUtils.isEmpty(area)) {
			Intent data = new Intent();
			data.putExtra("area", area);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Positions include the header row, for which getItemAtPosition returns null because the
		// header was added without data, so backToUp does nothing.
		String area = (String) parent.getItemAtPosition(position);
		backToUp(area);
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
		// Waits 200 ms, then loads only if the flag is still true.
		mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 200);
	}
	
	private class DelayHandler extends Handler {
		public static final int DELAY_AUTO_REFRESH = 10001;
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DELAY_AUTO_REFRESH:
				if (mRefreshDataRequired) {
					onLoad();
				}
				break;
			}
		}
	}

}
