/*
 * Lays out a flat list of keyword strings three to a row and hands a tapped keyword to the hosting
 * SearchActivity. Row n shows items 3n, 3n+1 and 3n+2, and a short last row is padded with empty
 * strings. Every cell keeps its keyword in its tag, so one shared click handler can read it back.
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
 * 搜索关键词适配器，每行显示3个关键词
 * 
 */
public class KeywordAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<Object> items;

	public KeywordAdapter(Context context, ArrayList<Object> items) {
		this.context = context;
		this.items = items;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		int size = items != null ? items.size() : 0;
		// Rounds up: 7 keywords give 3 rows, 6 give 2, and an empty or null list gives 0.
		return size % 3 == 0 ? size / 3 : size / 3 + 1;
	}

	@Override
	public Object getItem(int position) {
		// Takes an index into the flat list, not a row number; getView passes position*3 plus the
		// cell offset.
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
			convertView = mInflater.inflate(R.layout.item_keyword_list, null);
			holder.keyword1 = (TextView) convertView.findViewById(R.id.tv_keyword_1);
			holder.keyword2 = (TextView) convertView.findViewById(R.id.tv_keyword_2);
			holder.keyword3 = (TextView) convertView.findViewById(R.id.tv_keyword_3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int size = items.size();
		// Items must be Strings or the cast fails. With 7 items, row 2 gets item 6 and two empty
		// cells.
		String keyword1 = position * 3 < size ? (String) getItem(position * 3) : "";
		String keyword2 = position * 3 + 1 < size ? (String) getItem(position * 3 + 1) : "";
		String keyword3 = position * 3 + 2 < size ? (String) getItem(position * 3 + 2) : "";

		// Colours are set on every bind because rows are recycled. Only the first cell of the
		// first row is orange.
		if (position == 0) {
			holder.keyword1.setTextColor(context.getResources().getColor(R.color.orange));
		} else {
			holder.keyword1.setTextColor(context.getResources().getColor(R.color.deep_gray));
		}
		holder.keyword2.setTextColor(context.getResources().getColor(R.color.deep_gray));
		holder.keyword3.setTextColor(context.getResources().getColor(R.color.deep_gray));
		
		holder.keyword1.setText(keyword1);
		holder.keyword2.setText(keyword2);
		holder.keyword3.setText(keyword3);
		
		holder.keyword1.setTag(keyword1);
		holder.keyword2.setTag(keyword2);
		holder.keyword3.setTag(keyword3);
		holder.keyword1.setOnClickListener(this);
		holder.keyword2.setOnClickListener(this);
		holder.keyword3.setOnClickListener(this);
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		String keyword = (String) v.getTag();
		// Empty padding cells and the literal 热门搜索 do nothing. Any other keyword needs context to
		// be a SearchActivity, or the cast fails.
		if (!TextUtils.isEmpty(keyword) && !"热门搜索".equals(keyword)) {
			((SearchActivity) context).directSearch(keyword);
		}
	}

	private static class ViewHolder {
		public TextView keyword1;
		public TextView keyword2;
		public TextView keyword3;
	}
}
