/*
 * Shows the URL passed in the "url" extra in a WebView with JavaScript on, plus return, back and
 * forward buttons. The WebViewClient keeps link navigation inside this view and refreshes the back
 * and forward icons from the history on page start and history updates. Downloads go to another
 * app through ACTION_VIEW. Back steps through page history first and closes the activity with
 * RESULT_FIRST_USER only when none is left. A missing URL closes the activity at once.
 */
package com.tencent.qqvision.otherRecog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tencent.qqvision.R;

/**
 * 展示识别结果的url网页
 */
public class RecogResultInfoWebviewActivity extends Activity implements View.OnClickListener {
	private WebView webView = null;
	private String url = null;
	private ImageView webReturn = null;
	private ImageView webBack = null;
	private ImageView webForword = null;
	private ProgressDialog progressDialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.takepicture_recogresult_info_webview);

		// 返回
		webReturn = (ImageView) this.findViewById(R.id.webReturn);
		webReturn.setOnClickListener(this);

		// 后退
		webBack = (ImageView) this.findViewById(R.id.webBack);
		webBack.setOnClickListener(this);

		// 前进
		webForword = (ImageView) this.findViewById(R.id.webForword);
		webForword.setOnClickListener(this);

		// 网页地址
		url = this.getIntent().getStringExtra("url");

		// 显示网页的webview
		webView = (WebView) this.findViewById(R.id.webviewshow);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.setOnClickListener(this);
		
		// 网页显示加载过程
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.data_loading_info));
		// The dialog closes on onPageFinished; being cancelable lets the user dismiss it if the
		// page never finishes.
		progressDialog.setCancelable(true);

		webView.setWebViewClient(new WebViewClient() {
			// 更新历史
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				// Same icon logic as onPageStarted, so the buttons follow history changes that do
				// not start a new page load.
				if (webView.canGoForward()) // 可以前进
					webForword.setBackgroundResource(R.drawable.web_next_selector);
				else
					// 不能前进
					webForword.setBackgroundResource(R.drawable.web_next_disable);

				if (webView.canGoBack()) // 可以后退
					webBack.setBackgroundResource(R.drawable.web_before_selector);
				else
					// 不能后退
					webBack.setBackgroundResource(R.drawable.web_before_disable);

			}

			// 页面加载完成之后调用该方法
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}

			// 页面开始加载
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (webView.canGoForward()) // 可以前进
					webForword.setBackgroundResource(R.drawable.web_next_selector);
				else
					// 不能前进
					webForword.setBackgroundResource(R.drawable.web_next_disable);

				if (webView.canGoBack()) // 可以后退
					webBack.setBackgroundResource(R.drawable.web_before_selector);
				else
					// 不能后退
					webBack.setBackgroundResource(R.drawable.web_before_disable);

			}

			// 如果页面要跳到其他的页面，就在当前的页面显示
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps every link inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) { // 当下载的时候进行的操作

				// Downloads are not handled here: the URL goes out as ACTION_VIEW to whatever app
				// handles it, and startActivity throws ActivityNotFoundException if none does.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			}
		});

		if (url != null) // 如果url存在，则实现webview的加载请求
			webView.loadUrl(url);
		else {
			// The dialog is dismissed before finish so it does not stay attached to a closing
			// activity.
			progressDialog.dismiss();
			finish();
		}
	}

	public void onBackPressed() {
		// Back walks the page history first; only on the first page does it set RESULT_FIRST_USER
		// and close.
		if (webView.canGoBack())
			webView.goBack();
		else {
			this.setResult(RESULT_FIRST_USER);
			super.onBackPressed();
		}
	}

	// 点击事件处理
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webReturn:	// 返回
			onBackPressed();
			break;
		case R.id.webBack:	    // 后退
			// Icons are set here and again by the WebViewClient callbacks when the navigation
			// takes effect.
			webView.goBack();
			if (webView.canGoBack() == false)
				webBack.setBackgroundResource(R.drawable.web_before_disable);
			if (webView.canGoForward())
				webForword.setBackgroundResource(R.drawable.web_next_selector);
			break;
		case R.id.webForword:	// 前进
			webView.goForward();
			if (webView.canGoForward() == false)
				webForword.setBackgroundResource(R.drawable.web_next_disable);
			if (webView.canGoBack())
				webBack.setBackgroundResource(R.drawable.web_before_selector);
			break;

		}

	}

}
