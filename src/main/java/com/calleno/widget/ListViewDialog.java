/*
 * Single-choice dialog: the constructor fills a title and a ListView backed by the private
 * ItemAdapter and passes row taps straight to the caller's listener. The adapter keeps the
 * caller's list by reference. Each row inflates item_area_list and fills its tv_name from the
 * entry.
 */
package com.calleno.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.ArrivalTime;

import java.util.List;

/**
 * A titled list to pick one entry from. Rows show a String as it is and an ArrivalTime by its
 * serverTime. A tap goes to the given listener; the caller closes the dialog.
 */
public class ListViewDialog extends Dialog {

	public ListViewDialog(Context context, String title, List<Object> items,
			AdapterView.OnItemClickListener listener) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.dialog_list_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		ListView listView = (ListView) findViewById(R.id.list_view);
		tvTitle.setText(title);
		listView.setAdapter(new ItemAdapter(context, items));
		// The listener receives the tapped position, which indexes items directly because
		// getItemId is the position.
		listView.setOnItemClickListener(listener);
	}

	/**
	 * Static, so it holds no reference to the enclosing dialog.
	 */
	private static class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Object> items;

		public ItemAdapter(Context context, List<Object> items) {
			this.mInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list shows as an empty dialog.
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
			if (convertView == null) {
				// Rows are inflated once and reused through convertView; only the text is reset on
				// each bind.
				convertView = mInflater.inflate(R.layout.item_area_list, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.tv_name);
			Object item = getItem(position);
			if (item instanceof ArrivalTime) {
				name.setText(((ArrivalTime) item).serverTime);
			} else {
				// String.valueOf also turns a null entry into the text "null" rather than failing.
				name.setText(String.valueOf(item));
			}
			return convertView;
		}
	}
}
