/*
 * Stand-in for the upload service library's AbstractUploadServiceReceiver, written for this
 * project. Registered receivers hear every upload's progress, error and completion, on the main
 * thread (see UploadService).
 */
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractUploadServiceReceiver {

	static final List<AbstractUploadServiceReceiver> RECEIVERS = new CopyOnWriteArrayList<AbstractUploadServiceReceiver>();

	public void register(Context context) {
		if (!RECEIVERS.contains(this)) {
			RECEIVERS.add(this);
		}
	}

	public void unregister(Context context) {
		RECEIVERS.remove(this);
	}

	public abstract void onProgress(String uploadId, int progress);

	public abstract void onError(String uploadId, Exception exception);

	public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage,
			String serverResponseContent);
}
