/*
 * Fills item_order_list rows from OrderList entries: the shop image loaded through the shared
 * Volley image loader, then the branch name, order time, item count and price. Recycled rows keep
 * their views in a ViewHolder stored as the tag. An image request is started on every bind, with
 * addServerRoot turning titleImg into the URL that is loaded.
 */
package com.calleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.OrderList;
import com.calleno.util.UiHelper;

import java.util.ArrayList;

/**
 * 订单列表适配器
 */
public class OrderAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<OrderList> items;

	public OrderAdapter(Context context, ArrayList<OrderList> items) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated once per new row; the five views are found here and reused afterwards
			// through the holder.
			convertView = mInflater.inflate(R.layout.item_order_list, null);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrderList order = (OrderList) getItem(position);
		// ic_image shows while the shop image loads and if it fails.
		AppController.getInstance().getImageLoader().get(UiHelper.addServerRoot(order.titleImg),
				ImageLoader.getImageListener(holder.image, R.drawable.ic_image, R.drawable.ic_image));
		// The branch, not the shop title, is what the row shows as its name.
		holder.name.setText(order.branch);
		holder.time.setText(order.orderTime);
		// Example: orderCount 3 shows as "共3份", and orderPrice 25 as "¥25" on the next line.
		holder.count.setText("共" + order.orderCount + "份");
		holder.price.setText("¥" + order.orderPrice);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView time;
		public TextView count;
		public TextView price;
	}
}
