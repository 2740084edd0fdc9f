/*
 * Shows the start layout under the app name and makes the activate button open ActivationActivity.
 * This screen stays on the back stack while activation runs.
 */
package com.raldaro.token.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First screen of a user with no token: a short text and the way to activate one.
 */
public class StartScreenActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupLayout(R.layout.start_screen);
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartScreenActivity.this, ActivationActivity.class));
			}
		});
	}
}
