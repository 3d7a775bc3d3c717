/*
 * Opens the intent's path in a WebView that fills the activity, with the type as the title.
 */
package com.takephoto;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the picture or page that the "path" extra names, with the "type" extra as the title.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getStringExtra("type");
		// The path extra must be present, since startsWith is called on it.
		String path = getIntent().getStringExtra("path");
		setTitle(type);
		WebView webView = new WebView(this);
		webView.getSettings().setAllowFileAccess(true);
		setContentView(webView);
		// A local file path is loaded as a file:// address, any other address as it is.
		webView.loadUrl(path.startsWith("/") ? "file://" + path : path);
	}
}
