/*
 * Loads the logged-in user's paid orders from the server once, when the screen opens, and shows
 * them in a list. onCreate sets the layout, and through BaseActivity that runs onInit and
 * onFindViews, so the list and its adapter exist before onLoad sends the request. The reply
 * replaces the contents of mItems. An empty or missing list switches the list view to the no-data
 * view.
 */
package com.calleno.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.calleno.R;
import com.calleno.adapter.OrderAdapter;
import com.calleno.bean.OrderList;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's paid orders; the no-data view shows when there are none.
 */
public class PayRecordActivity extends BaseActivity {

	private ListView mListView;
	private LinearLayout emptyView;
	/**
	 * Created with the activity so it can be handed to the adapter in onFindViews; onLoad refills
	 * it.
	 */
	private ArrayList<OrderList> mItems = new ArrayList<OrderList>();
	private OrderAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_record);
		// Must follow setContentView because the callback uses mAdapter and mListView, which
		// onFindViews sets.
		onLoad();
	}

	@Override
	public void onInit() {
		setTitle("支付记录");
		setUp();
	}

	@Override
	public void onFindViews() {
		mListView = (ListView) findViewById(R.id.list_view);
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
		mAdapter = new OrderAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onInitViewData() {
	}

	@Override
	public void onBindListener() {
	}

	private void onLoad() {
		String tag = "tag_request_pay_record";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				// Cleared first so each reply replaces what is shown rather than adding to it.
				mItems.clear();
				List<OrderList> list = response.getListResponse(new TypeToken<List<OrderList>>(){});
				if (list != null && list.size() > 0) {
					mItems.addAll(list);
					mAdapter.notifyDataSetChanged();
				} else {
					// The no-data view is attached only here, when the reply has no orders.
					mListView.setEmptyView(emptyView);
				}
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在加载...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public void onFailed(String msg) {

			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "MypronServlet");
				params.put("code", "8");
				params.put("hardware", "1");
				// getUserIdStr gives an empty id when no user is logged in.
				params.put("uid", mSpUtil.getUserIdStr());
				return params;
			}
		}, tag);
	}

}
