/*
 * Shows one web page in the app: the address comes from the launching intent's "data" extra and
 * the back button closes the activity.
 */
package com.prirara.launcher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsatix.desktop.R;

/**
 * 资讯详情页，加载intent中"data"的网址
 */
public class LifeAndEntertainmentDetails extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);
		WebView web = (WebView) findViewById(R.id.web);
		// Without a WebViewClient, tapped links would open in an external browser.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("data"));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
