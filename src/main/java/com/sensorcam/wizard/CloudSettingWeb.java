/*
 * Shows a page in a WebView: onCreate reads the optional extras, labels the exit button and loads
 * the URL. The back key walks the page history before leaving the activity.
 */
package com.sensorcam.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.luda.farmcam.R;

/**
 * A web page of the cloud service ("loadUrl"), with an exit button labelled "exitString".
 */
public class CloudSettingWeb extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_cloud_setting_web);
		Button exitButton = (Button) findViewById(R.id.cloudSettingExit);
		String exitString = getIntent().getStringExtra("exitString");
		// Without the extra, the button keeps the label from its layout.
		if (exitString != null) {
			exitButton.setText(exitString);
		}
		exitButton.setOnClickListener(v -> finish());
		webView = (WebView) findViewById(R.id.cloudSettingWeb);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("loadUrl");
		// Without a URL the WebView stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// webView is set in onCreate, which runs before any back press.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
