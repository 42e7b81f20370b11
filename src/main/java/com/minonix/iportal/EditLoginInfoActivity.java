package com.minonix.iportal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 首次登录时完善个人信息的网页。网页跳到结果页时返回 webViewResult（结果页的 r 参数）。
 */
public class EditLoginInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar(getIntent().getStringExtra("title"));
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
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

	private void initActionBar(String title) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
}
