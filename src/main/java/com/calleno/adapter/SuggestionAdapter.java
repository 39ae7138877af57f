/*
 * Lists search suggestions as text rows and handles their taps itself. Each row's TextView carries
 * its suggestion in its tag and has this adapter as its listener. A tap reads the tag back and
 * passes the text to SearchActivity.directSearch.
 */
package com.calleno.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.ui.SearchActivity;

import java.util.ArrayList;

/**
 * 搜索建议适配器。A tap on a row searches its text, as KeywordAdapter does.
 */
public class SuggestionAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Entries are cast to String in getView, so every item must be a String.
	 */
	private ArrayList<Object> items;

	public SuggestionAdapter(Context context, ArrayList<Object> items) {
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
			convertView = mInflater.inflate(R.layout.item_suggestion_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String suggestion = (String) getItem(position);
		holder.name.setText(suggestion);
		// onClick reads the text back from the tag.
		holder.name.setTag(suggestion);
		// One listener serves every row; only the tag tells rows apart.
		holder.name.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Reads the text that getView stored; TextUtils.isEmpty covers null and empty, so neither
		// starts a search.
		String suggestion = (String) v.getTag();
		// The context must be a SearchActivity.
		if (!TextUtils.isEmpty(suggestion)) {
			((SearchActivity) context).directSearch(suggestion);
		}
	}

	private static class ViewHolder {
		public TextView name;
	}
}
