/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent, written for this project. It asks no
 * server: update() always reports "no update" (status 1, no response) to the listener, on the
 * main thread.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;

	// Nothing to do: there is never an update to pop up.
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * The context is ignored here, while the Umeng SDK uses it to check the network before asking
	 * its server.
	 */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sListener != null) {
					sListener.onUpdateReturned(1, null);
				}
			}
		});
	}

	// Never reached: update() never reports an update, so there is no dialog to show.
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
