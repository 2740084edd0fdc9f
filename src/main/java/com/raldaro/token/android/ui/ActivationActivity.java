/*
 * Turns a scanned activation code into a stored token. The scan button opens the QR capture screen
 * with request code 1, and onActivityResult passes the barcode text to activate. activate decodes
 * the code, loads and secures the token, and stores it with its list entries in the next slot. It
 * then restarts the app on the token selection screen. Every failure stops with a message in
 * statusText and stores nothing.
 */
package com.raldaro.token.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.raldaro.token.qrcode.QrcodeCaptureActivity;

import app.sdk.Base64Codec;
import app.sdk.OathToken;

/**
 * Scans an activation QR code and stores the token it holds in the next free slot.
 */
public class ActivationActivity extends BaseActivity {
	private TextView statusText;

	private void activate(String code) {
		byte[] data = Base64Codec.decode(code);
		if (data == null) {
			statusText.setText(R.string.bad_activation_code);
			return;
		}

		OathToken token = new OathToken();
		byte rc = token.setData(data);
		if (rc != 0) {
			// A rejected code shows setData's numeric result and the token's status text, joined
			// by a colon.
			statusText.setText(Integer.toString(rc) + ":" + token.statusMessage);
			return;
		}
		token.setSecret(TokenManager.specialChars);

		// The returned count is used as the new slot index: with a count of 2 the token is saved
		// at index 2 and listed as Token 3.
		int index = getBlobEntryCount();
		TokenManager manager = new TokenManager(this, token);
		manager.persistToken(index);
		manager.setSerialAndSave(index, token.getNotificationId());

		// The same lists that migrateOldData seeds for slot 0.
		PreferenceStore prefStore = new PreferenceStore(this, R.string.defaultPrefsFile);
		SharedPreferences prefs = prefStore.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		prefStore.appendStringById(prefs, editor, R.string.selectedTokenID, "Token " + (index + 1), index);
		prefStore.appendStringById(prefs, editor, R.string.tokenDisplay, "", index);
		prefStore.appendStringById(prefs, editor, R.string.tokenCommands, "", index);
		// commit writes before it returns, so the entries are stored before the screens are
		// restarted below.
		editor.commit();
		setSavedIndex(index);

		finishAllActivities();
		startActivity(new Intent(this, TokenSelectionActivity.class));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupLayout(R.layout.activation);
		super.onCreate(savedInstanceState);
		setTitle(R.string.activate_button);

		statusText = findViewById(R.id.activationStatus);
		findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ActivationActivity.this, QrcodeCaptureActivity.class), 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The capture screen returns code 0 with the scanned code, so the data is what counts.
		if (requestCode == 1 && data != null) {
			Barcode barcode = data.getParcelableExtra("Barcode");
			activate(barcode.rawValue);
		}
	}
}
