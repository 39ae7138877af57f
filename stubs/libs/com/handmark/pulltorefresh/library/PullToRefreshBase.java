/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase, written for this project (the
 * library is not served by any registry). A vertical LinearLayout holding a small header text and
 * the refreshable view: a downward pull while the view is at its top refreshes (state + listener).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	protected OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	private final Runnable mHideHeader = new Runnable() {
		@Override
		public void run() {
			if (!mRefreshing && !mPulling) {
				mHeader.setVisibility(GONE);
			}
		}
	};

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, 12, 0, 12);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/** True when the refreshable view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Enters the refreshing state and calls onRefresh. The argument (scroll or not) is ignored. */
	public void setRefreshing(boolean doScroll) {
		mRefreshing = true;
		showHeader("正在刷新...");
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	/** A brief hint only: the header text shows for half a second. Loads nothing. */
	public void demo() {
		if (!mRefreshing) {
			showHeader("下拉刷新");
			postDelayed(mHideHeader, 500);
		}
	}

	private void showHeader(String text) {
		mHeader.setText(text);
		mHeader.setVisibility(VISIBLE);
	}

	private boolean canPull() {
		return mMode == Mode.PULL_FROM_START && !mRefreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
				mPulling = true;
				showHeader("下拉刷新");
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return super.onTouchEvent(ev);
		}
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (e.g. the list is hidden while empty).
			mDownY = ev.getY();
			mPulling = false;
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && dy > mTouchSlop) {
				mPulling = true;
				showHeader("下拉刷新");
			}
			return true;
		case MotionEvent.ACTION_UP:
			boolean refresh = mPulling && dy > Math.max(getHeight() / 8, mTouchSlop);
			mPulling = false;
			if (refresh) {
				setRefreshing(false);
			} else {
				mHeader.setVisibility(GONE);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mHeader.setVisibility(GONE);
			return true;
		}
		return true;
	}
}
