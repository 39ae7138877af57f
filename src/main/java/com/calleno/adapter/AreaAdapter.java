/*
 * Shows area names, one text per grid cell or list row, with the layout picked at construction;
 * recycled views are reused through a ViewHolder.
 */
package com.calleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calleno.R;

import java.util.ArrayList;

/**
 * 区域适配器。Items are area names (String). The two-argument form shows grid cells
 * (item_area), the three-argument form list rows (item_area_list).
 */
public class AreaAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Object> items;
	private int mLayoutId;

	public AreaAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.mLayoutId = R.layout.item_area;
	}

	public AreaAdapter(Context context, ArrayList<Object> items, int type) {
		this(context, items);
		// The type value is never read: any third argument picks the list layout, replacing the
		// grid one that the two-argument constructor set.
		this.mLayoutId = R.layout.item_area_list;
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
			// Both layouts must hold a TextView with id tv_name, since the same lookup serves
			// either mode.
			convertView = mInflater.inflate(mLayoutId, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast fails on any item that is not a String.
		holder.name.setText((String) getItem(position));
		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
	}
}
