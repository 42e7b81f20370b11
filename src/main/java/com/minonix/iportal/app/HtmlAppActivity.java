/*
 * Opens the appUrl extra in a WebView whose plain WebViewClient keeps followed links inside this
 * screen. JavaScript stays at the WebView default, which is off.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minonix.iportal.BaseActivity;

/**
 * 在WebView中打开extra appUrl
 */
public class HtmlAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("appUrl"));
	}
}
