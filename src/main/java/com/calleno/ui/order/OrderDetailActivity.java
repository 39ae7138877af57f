/*
 * Order detail screen that shows one order, either passed in whole or fetched from the server by
 * id. onInit reads the three extras during setContentView, so onCreate already knows whether it
 * must send a request. onInitViewData shows a passed order right away, and the request callback
 * shows a fetched one; both go through showOrder. The order's food lines fill mItems, which the
 * inner adapter reads directly.
 */
package com.calleno.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calleno.R;
import com.calleno.bean.Order;
import com.calleno.bean.OrderItem;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one order: from extra "order", or loaded by extra "orderId". Extra "payment" is the
 * payment way used when the order carries no status.
 */
public class OrderDetailActivity extends BaseActivity {

	/**
	 * Null until it is set from the "order" extra or replaced by the server reply.
	 */
	private Order mOrder;
	private String mOrderId;
	/**
	 * Used only when the order's own status is empty.
	 */
	private String mPayment;
	private List<OrderItem> mItems = new ArrayList<OrderItem>();
	private OrderItemAdapter mAdapter;

	private TextView tvOrderId;
	private TextView tvOrderStatus;
	private TextView tvContactName;
	private TextView tvContactPhone;
	private TextView tvOrderAddress;
	private ListView mListView;
	private TextView tvKqPrice;
	private TextView tvOnlineDiscount;
	private TextView tvTotalPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// Runs after setContentView, when onInit has already read the extras. A passed order means
		// no request is sent, and with neither extra the screen stays blank.
		if (mOrder == null && !TextUtils.isEmpty(mOrderId)) {
			requestOrderDetail();
		}
	}

	@Override
	public void onInit() {
		Intent intent = getIntent();
		mOrder = (Order) intent.getSerializableExtra("order");
		mOrderId = intent.getStringExtra("orderId");
		mPayment = intent.getStringExtra("payment");
		setTitle("订单详情");
		setUp();
	}

	@Override
	public void onFindViews() {
		tvOrderId = (TextView) findViewById(R.id.tv_order_id);
		tvOrderStatus = (TextView) findViewById(R.id.tv_order_status);
		tvContactName = (TextView) findViewById(R.id.tv_contact_name);
		tvContactPhone = (TextView) findViewById(R.id.tv_contact_phone);
		tvOrderAddress = (TextView) findViewById(R.id.tv_order_address);
		mListView = (ListView) findViewById(R.id.list_view);
		tvKqPrice = (TextView) findViewById(R.id.tv_kq_price);
		tvOnlineDiscount = (TextView) findViewById(R.id.tv_online_discount);
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		mAdapter = new OrderItemAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onInitViewData() {
		if (mOrder != null) {
			showOrder();
		}
	}

	@Override
	public void onBindListener() {
	}

	private void showOrder() {
		// The order's own status wins, and the "payment" extra is the fallback.
		String status = TextUtils.isEmpty(mOrder.status) ? mPayment : mOrder.status;
		// A status that matches none of the three constants shows as an empty line.
		String statusText = "";
		if (Constants.CASH_PAYMENT.equals(status)) {
			statusText = "货到付款";
		} else if (Constants.ONLINE_PAYMENT.equals(status)) {
			statusText = "在线支付（已支付）";
		} else if (Constants.ONLINE_WAIT_PAYMENT.equals(status)) {
			statusText = "待支付";
		}
		tvOrderId.setText("订单号：" + mOrder.orderId);
		tvOrderStatus.setText(statusText);
		tvContactName.setText(mOrder.username);
		tvContactPhone.setText(mOrder.telephone);
		tvOrderAddress.setText(mOrder.address);
		// orZero fills in a missing fee, so a null kq_money prints as ¥0 after the label.
		tvKqPrice.setText("跨区费：¥" + orZero(mOrder.kq_money));
		tvOnlineDiscount.setText("优惠：¥" + orZero(mOrder.discount));
		// The total is printed as given, without orZero.
		tvTotalPrice.setText("¥" + mOrder.orderPrice);
		// Cleared first so that a second showOrder, such as one after a fetch, does not repeat the
		// lines.
		mItems.clear();
		if (mOrder.foodmessage != null) {
			mItems.addAll(mOrder.foodmessage);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns "0" for null or empty input and otherwise returns the input unchanged.
	 */
	private String orZero(String value) {
		return TextUtils.isEmpty(value) ? "0" : value;
	}

	private void requestOrderDetail() {
		String tag = "tag_request_order_detail";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				Order order = response.getResponse(new TypeToken<Order>(){});
				if (order != null) {
					// Stored before showOrder is called, because showOrder reads mOrder.
					mOrder = order;
					showOrder();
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
				params.put("code", "6");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				// mOrderId is the "orderId" extra; this request is sent only when that extra is
				// non-empty.
				params.put("orderId", mOrderId);
				return params;
			}
		}, tag);
	}

	/**
	 * The adapter keeps no list of its own and reads mItems directly, so refilling mItems and
	 * calling notifyDataSetChanged is how it updates.
	 */
	private class OrderItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its three texts are set again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_order_food, parent, false);
			}
			OrderItem item = mItems.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(item.foodName);
			((TextView) convertView.findViewById(R.id.tv_count)).setText("x" + item.foodCount);
			((TextView) convertView.findViewById(R.id.tv_price)).setText("¥" + item.foodPrice);
			return convertView;
		}
	}

}
