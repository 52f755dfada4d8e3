package com.dormelia.android.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.R;

/**
 * Shows a web page inside the app. Extras: "webview_title" for the title bar and "webview_url"
 * for the page; the loading text stays until the page has finished.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	public static final String WEBVIEW_TITLE = "webview_title";
	public static final String WEBVIEW_URL = "webview_url";

	private TextView tv_title;
	private TextView tv_loading;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		// Views are looked up first, because setListener and init use the fields.
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		tv_title = findViewById(R.id.tv_title);
		tv_loading = findViewById(R.id.tv_loading);
		webview = findViewById(R.id.webview);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.title_back).setOnClickListener(this);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this view, not in a browser.
				view.loadUrl(url);
				// Returning true tells the WebView the URL was handled here.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading text is never shown again, so later pages load without it.
				tv_loading.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void init() {
		// Without a title extra, setText(null) shows an empty title.
		tv_title.setText(getIntent().getStringExtra(WEBVIEW_TITLE));
		// Set before loadUrl so the first page already runs its scripts.
		webview.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(WEBVIEW_URL);
		// Without a URL extra nothing loads and the loading text stays.
		if (url != null) {
			webview.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history. The title bar's back button leaves at once.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
