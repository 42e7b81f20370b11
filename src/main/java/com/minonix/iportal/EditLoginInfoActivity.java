/*
 * Shows the page named by the editUrl extra in a WebView with JavaScript on, under the title
 * extra. It closes with a result as soon as navigation heads to the result address.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minonix.iportal.my.UpdateSelfInfoActivity;
import com.minonix.iportal.util.Urls;

/**
 * 首次登录时完善个人信息的网页。网页跳到结果页时返回 webViewResult（结果页的 r 参数）。
 */
public class EditLoginInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateSelfInfoActivity.initActionBar(this, getIntent().getStringExtra("title"), backListener, null, null);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Checked when a page starts loading, so the result page itself is never shown.
				// For a result address ending in ?r=1 the caller gets webViewResult "1", and null
				// when r is absent.
				if (url.startsWith(Urls.Edit_Login_Result_URL)) {
					Intent data = new Intent();
					data.putExtra("webViewResult", Uri.parse(url).getQueryParameter("r"));
					setResult(RESULT_OK, data);
					finish();
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("editUrl"));
	}
}
