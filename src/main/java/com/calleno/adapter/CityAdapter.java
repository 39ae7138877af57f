/*
 * Lists City entries in item_city rows, one name per row, reusing recycled rows through the
 * ViewHolder kept in their tag.
 */
package com.calleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.City;

import java.util.ArrayList;

/**
 * 城市适配器。Items are City entries, shown by cityName.
 */
public class CityAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Declared as Object, but getView casts every item to City, so the list may hold only City
	 * entries.
	 */
	private ArrayList<Object> items;

	public CityAdapter(Context context, ArrayList<Object> items) {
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
		// The position serves as the id, so it shifts if the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and searched; a recycled one reuses its holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_city, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		City city = (City) getItem(position);
		holder.name.setText(city.cityName);
		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
	}
}
