/*
 * Grid for use inside a scrolling parent: every measure pass swaps the height spec for a very
 * large AT_MOST bound, so the grid sizes itself to all its rows and the outer view does the
 * scrolling.
 */
package com.calleno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ScrollView;

/**
 * A GridView that measures to the height of all its rows, so it can sit inside a ScrollView.
 */
public class InnerGridView extends GridView {

	private ScrollView mParentScrollView;

	public InnerGridView(Context context) {
		super(context);
	}

	public InnerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setParentScrollView(ScrollView parentScrollView) {
		mParentScrollView = parentScrollView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by two because a measure spec keeps its mode in the top two bits, leaving
		// the largest size the spec can hold.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
