/*
 * Shows the about layout under the about title, then passes its text view to linkifyTextView once
 * the base class's onCreate has run.
 */
package com.raldaro.token.android.ui;

import android.os.Bundle;

/**
 * A short text about the app with a link that opens outside it.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupLayout(R.layout.about);
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_title);

		linkifyTextView(this, R.id.aboutText);
	}
}
