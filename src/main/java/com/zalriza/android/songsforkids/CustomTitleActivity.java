package com.zalriza.android.songsforkids;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Base of the screens that include the header layout: its tvScreenTitle shows the title.
 */
public class CustomTitleActivity extends Activity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView screenTitle = (TextView) findViewById(R.id.tvScreenTitle);
		if (screenTitle != null) {
			screenTitle.setText(title);
		}
	}
}
