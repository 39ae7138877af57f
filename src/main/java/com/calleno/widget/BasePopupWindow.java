/*
 * Base popup for subclasses: it inflates the given layout, installs it as the content, and sets
 * full width, wrapped height, focus and outside-touch closing. Subclasses reach the inflated view,
 * the context and an optional click listener through the protected fields.
 */
package com.calleno.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-width popup showing the given layout. It takes focus, and a touch outside closes it.
 */
public class BasePopupWindow extends PopupWindow {

	protected Context context;
	protected View contentView;
	/**
	 * Only stored here, never attached; subclasses bind it to their own buttons. May be null.
	 */
	protected View.OnClickListener onClickListener;

	public BasePopupWindow(Context context, int layoutId) {
		this(context, null, layoutId);
	}

	public BasePopupWindow(Context context, View.OnClickListener onClickListener, int layoutId) {
		super(context);
		this.context = context;
		this.onClickListener = onClickListener;
		// A null root drops the layout's own root LayoutParams; size comes from the setWidth and
		// setHeight calls below.
		contentView = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Outside touches close the window only while it has a background.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
