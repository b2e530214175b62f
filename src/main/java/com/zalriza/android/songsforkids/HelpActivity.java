/*
 * Help screen: loads the help.txt asset as HTML into a WebView and hands any tapped link to an
 * outside app through DxWebViewClient.
 */
package com.zalriza.android.songsforkids;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalriza.android.helpers.DxWebViewClient;
import com.zalriza.android.helpers.Helper;

public class HelpActivity extends CustomTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle("Help");
		WebView text = (WebView) findViewById(R.id.helpText);
		// The asset base URL lets relative links and images in the HTML resolve to files in the
		// app's assets.
		text.loadDataWithBaseURL("file:///android_asset/", Helper.readFile(this, "help.txt"), "text/html", "utf-8", null);
		text.setWebViewClient(new DxWebViewClient(this));
	}

	/**
	 * SongsList finishes itself when it opens this screen, so back opens it again.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, SongsList.class));
		finish();
	}
}
