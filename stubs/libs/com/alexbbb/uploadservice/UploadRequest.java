/*
 * Stand-in for the upload service library's UploadRequest, written for this project (the library
 * is not served by any registry). Holds one upload: its id, target URL, form fields and files.
 */
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UploadRequest {

	final Context context;
	final String uploadId;
	final String url;
	final List<String[]> files = new ArrayList<String[]>();	// path, paramName, fileName, contentType
	final Map<String, String> params = new LinkedHashMap<String, String>();

	public UploadRequest(Context context, String uploadId, String url) {
		this.context = context;
		this.uploadId = uploadId;
		this.url = url;
	}

	public void addFileToUpload(String path, String paramName, String fileName, String contentType) {
		files.add(new String[] { path, paramName, fileName, contentType });
	}

	public void addParameter(String name, String value) {
		params.put(name, value);
	}
}
