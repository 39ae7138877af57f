/*
 * Binds a list of Address entries to item_address rows, reusing recycled rows through a ViewHolder
 * kept in the row's tag. Each row shows the contact name, the phone, and the city, area and street
 * joined with no separator.
 */
package com.calleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.Address;

import java.util.ArrayList;

/**
 * 送餐地址适配器。The check mark shows only on the default address (defaultAddress == 1).
 */
public class AddressAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Address> items;

	public AddressAdapter(Context context, ArrayList<Address> items) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows as empty rather than failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its four views are looked up once; a recycled row brings its
		// holder back through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_address, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.checked = (ImageView) convertView.findViewById(R.id.iv_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Address address = (Address) getItem(position);
		holder.name.setText(address.user_name);
		holder.phone.setText(address.telephone);
		// Plain concatenation: city "A", area "B" and address "C" show as "ABC".
		holder.address.setText(address.city + address.area + address.address);
		holder.checked.setVisibility(address.defaultAddress == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
		public TextView phone;
		public TextView address;
		public ImageView checked;
	}
}
