/*
 * Static helpers for screens. They turn server-relative paths into full addresses, start the
 * gallery, camera and crop screens under three request codes, read a picked image's file path, and
 * open the image browser. The start methods only launch; the caller's onActivityResult must match
 * the request code to know which step finished.
 */
package com.calleno.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calleno.ui.BrowseImageActivity;

import java.util.ArrayList;

public class UiHelper {

	/**
	 * The app's server; relative paths in the server's data are read against it.
	 */
	public static final String SERVER_ROOT = "http://www.app.example/";

	/**
	 * Three distinct codes let one onActivityResult tell picking, taking and cropping apart.
	 */
	public static final int REQUEST_PICK_IMAGE = 9162;
	public static final int REQUEST_TAKE_IMAGE = 9163;
	public static final int REQUEST_CROP_IMAGE = 9164;

	public static String addServerRoot(String path) {
		// Empty paths, and paths that already start with an http or https scheme, come back
		// unchanged.
		if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		// One leading slash is dropped because SERVER_ROOT already ends in one, so "/img/a.png"
		// and "img/a.png" both become SERVER_ROOT followed by img/a.png.
		return SERVER_ROOT + (path.startsWith("/") ? path.substring(1) : path);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	public static void takeImage(Activity activity, Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, REQUEST_TAKE_IMAGE);
	}

	/**
	 * Asks a crop screen for a square picture of the source, written to output.
	 */
	public static void cropTakeImage(Activity activity, Uri source, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// The crop is 1:1 and is requested at 200 by 200 pixels.
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	/**
	 * The file path behind a picked picture, or null when it has none.
	 */
	public static String getOldPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file uri already holds the path; any other uri is looked up in the media store's DATA
		// column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			// The cursor is closed whenever it was opened, and an empty cursor yields null.
			cursor.close();
		}
		return path;
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static void toBrowseImage(Activity activity, ArrayList<String> images, int index, String desc) {
		Intent intent = new Intent(activity, BrowseImageActivity.class);
		intent.putExtra("images", images);
		intent.putExtra("index", index);
		intent.putExtra("desc", desc);
		activity.startActivity(intent);
	}
}
