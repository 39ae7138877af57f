/*
 * The on* hooks read the extras, find the views, show the first image, and attach a gesture
 * detector to the frame that turns taps and flings into index changes. showImage is the one place
 * that moves mIndex, updates the "n/total" label, and loads through the shared image loader after
 * cancelling the previous load.
 */
package com.calleno.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * Browses images one at a time: extras "images" (absolute URLs), "index" (the first shown) and
 * "desc" (the caption). A tap on the right half or a fling to the left shows the next image; the
 * left half or a fling to the right the previous one.
 */
public class BrowseImageActivity extends BaseActivity {

	private ArrayList<String> mImages;
	private int mIndex;
	private String mDesc;
	private FrameLayout flBrowse;
	private ImageView ivImage;
	private TextView tvIndex;
	private TextView tvDesc;
	private GestureDetector mGestureDetector;
	private ImageLoader.ImageContainer mImageContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_image);
	}

	@Override
	public void onInit() {
		mImages = getIntent().getStringArrayListExtra("images");
		// A missing extra becomes an empty list, so showImage rejects every index and nothing
		// loads.
		if (mImages == null) {
			mImages = new ArrayList<String>();
		}
		// An index out of range shows nothing at first, since showImage ignores it and the label
		// stays unset.
		mIndex = getIntent().getIntExtra("index", 0);
		mDesc = getIntent().getStringExtra("desc");
		setTitle("浏览图片");
		setUp();
	}

	@Override
	public void onFindViews() {
		flBrowse = (FrameLayout) findViewById(R.id.fl_large_image_browse);
		ivImage = (ImageView) findViewById(R.id.image);
		tvIndex = (TextView) findViewById(R.id.tv_index);
		tvDesc = (TextView) findViewById(R.id.tv_desc);
	}

	@Override
	public void onInitViewData() {
		tvDesc.setText(mDesc);
		showImage(mIndex);
	}

	@Override
	public void onBindListener() {
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector receive the rest of the gesture;
				// otherwise taps and flings would not be reported.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Example: on a frame 1080 wide, a tap at x=700 moves forward, while x=540 or less
				// moves back.
				if (e.getX() > flBrowse.getWidth() / 2) {
					showImage(mIndex + 1);
				} else {
					showImage(mIndex - 1);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative velocityX means the finger moved left; any fling, even a mostly
				// vertical one, turns the page by its horizontal sign.
				if (velocityX < 0) {
					showImage(mIndex + 1);
				} else {
					showImage(mIndex - 1);
				}
				return true;
			}
		});
		flBrowse.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Shows the image at the index; an index outside the list leaves the current image.
	 */
	private void showImage(int index) {
		if (index < 0 || index >= mImages.size()) {
			return;
		}
		mIndex = index;
		// Example: index 0 of 5 images shows "1/5".
		tvIndex.setText((mIndex + 1) + "/" + mImages.size());
		// A slow earlier image must not replace this one when it arrives.
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
		}
		mImageContainer = AppController.getInstance().getImageLoader().get(mImages.get(mIndex),
				ImageLoader.getImageListener(ivImage, R.drawable.ic_image, R.drawable.ic_image));
	}

}
