/*
 * Opens one web page in an in-app WebView. The title and address are read from the launching
 * intent in onInit, and the page is loaded in onInitViewData once the view has been found.
 */
package com.calleno.ui.base;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calleno.R;

/**
 * Shows the page of extra "url" under the title of extra "title".
 */
public class WebViewActivity extends BaseActivity {

	private String mTitle;
	private String mUrl;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
	}

	@Override
	public void onInit() {
		mTitle = getIntent().getStringExtra("title");
		mUrl = getIntent().getStringExtra("url");
		setTitle(mTitle);
		setUp();
	}

	@Override
	public void onFindViews() {
		mWebView = (WebView) findViewById(R.id.webview);
	}

	@Override
	public void onInitViewData() {
		// JavaScript is turned on so that pages which need scripts can run them.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen instead of an outside browser.
		mWebView.setWebViewClient(new WebViewClient());
		// The "url" extra is loaded exactly as given.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBindListener() {
	}

}
