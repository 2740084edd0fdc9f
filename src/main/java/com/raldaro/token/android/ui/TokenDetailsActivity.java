/*
 * Reads the slot number from the intent and shows the token's stored name from preferences. It
 * then loads the token through TokenManager and fills in serial, type and digit count only when
 * the token loads.
 */
package com.raldaro.token.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import app.sdk.OathToken;

/**
 * Shows the name, serial, type and digit count of the token at extra "tokenIndex".
 */
public class TokenDetailsActivity extends BaseActivity {

	private void showText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupLayout(R.layout.token_details);
		super.onCreate(savedInstanceState);
		setTitle(R.string.details_title);

		// A missing extra gives -1, which is passed on unchecked to the preference lookup and to
		// TokenManager.
		int index = getIntent().getIntExtra("tokenIndex", -1);
		PreferenceStore prefStore = new PreferenceStore(this, R.string.defaultPrefsFile);
		// A slot with no stored name shows the format string with an empty name.
		showText(R.id.detailsName, getString(R.string.details_name, prefStore.getIndexedString(R.string.selectedTokenID, index, "")));

		// A locked token loads as null; TokenManager has shown the locked dialog then.
		OathToken token = new TokenManager(null, this, index).getToken();
		if (token != null) {
			showText(R.id.detailsSerial, getString(R.string.details_serial, token.getSerial()));
			showText(R.id.detailsType, getString(R.string.details_type, token.getTokenType()));
			showText(R.id.detailsDigits, getString(R.string.details_digits, token.getDigitCount()));
		}
	}
}
