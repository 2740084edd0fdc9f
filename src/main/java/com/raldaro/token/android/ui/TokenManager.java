/*
 * Loads, decrypts, regenerates and saves one token at a position in the indexed lists of
 * PreferenceStore. Each saved token uses the same index in three groups (blob serial, Base64
 * encrypted data and device id), plus a label and its last displayed code. readBlob checks the
 * stored device id against the current and legacy ids before decrypting, and saveBlob re-encrypts
 * with the current id. Index -1 addresses the bare keys of the single-token layout, which
 * migrateOldData moves into slot 0.
 */
package com.raldaro.token.android.ui;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.sdk.BufferUtil;
import app.sdk.Base64Codec;
import app.sdk.OathToken;
import app.sdk.TokenCodec;

// Manages an OathToken object: activation status, persistence and code generation
public class TokenManager {
	private OathToken token = null;
	private String serial = null;
	private TextView textView = null;
	private ContextWrapper context = null;

	private int index;

	/**
	 * Passed as the first argument to generateResponse on every code generation.
	 */
	public static String specialChars = "!@#$%^&*()";
	
	/**
	 * Returns 1 when either the serial entry or the blob entry is missing. Otherwise it returns
	 * the code from decryptWith, which is called with the stored blob serial bytes and the decoded
	 * blob.
	 */
	private static byte decryptStoredToken (OathToken token, int index, PreferenceStore prefStore, SharedPreferences prefs, String currentDeviceSerial) {
		String serial = prefStore.getIndexedStringFrom(prefs, R.string.encryptedBlobHash, index, null);
		String encryptedString = prefStore.getIndexedStringFrom(prefs, R.string.encryptedBlobStorage, index, null);
		byte[] encryptedBlob = Base64Codec.decode(encryptedString);
		TokenCodec.logDebug("loaded serial: " + serial);
		TokenCodec.logDebug("loaded encrypted blob data: " + encryptedString);

		byte rc = 1;
		if (serial != null && encryptedBlob != null) {
			byte[] psk = BufferUtil.toBytes(currentDeviceSerial);
			try {
				rc = token.decryptWith(serial.getBytes(), encryptedBlob);
			} finally {
				BufferUtil.clear(psk); // to nullify the content
			}
			TokenCodec.logDebug("decryptToken rc=" + rc);
		}
		return rc;

	}
	/**
	 * Returns 15 when an index above 0 has no stored device id, or when the stored id matches
	 * neither the current id nor the legacy one. In every other case it decrypts. Index 0 or -1
	 * with no stored id still attempts decryption.
	 */
	public static byte readBlob (OathToken token, ContextWrapper context, int index) {

		TokenCodec.logDebug("loading blob from storage");
		PreferenceStore prefStore = new PreferenceStore(context, R.string.defaultPrefsFile);
		SharedPreferences prefs = prefStore.getPrefs();
		String currentDeviceSerial = prefStore.deviceSerial();

		String storedDeviceSerial = prefStore.getIndexedStringFrom(prefs, R.string.deviceIDhash, index, null);

		byte rc;

		TokenCodec.logDebug("current device id: " + currentDeviceSerial);
		TokenCodec.logDebug("stored device id: " + storedDeviceSerial);

		if (index > 0 && storedDeviceSerial == null) {
			rc = 15;
		} else if (storedDeviceSerial != null && !storedDeviceSerial.equals(currentDeviceSerial)) {
			// the stored device id may have been recorded with the old-style device id
			String serialWithOldWays = prefStore.legacyDeviceSerial();

			// If the stored id matches the legacy id, the data is still decrypted rather than
			// reported as 15.
			if (!storedDeviceSerial.equals(serialWithOldWays))	{
				TokenCodec.logDebug("current device id with old style : " + serialWithOldWays);
				rc = 15;
			} else {
				rc = decryptStoredToken(token, index, prefStore, prefs, storedDeviceSerial);
			}
		} else {
			// encrypted blob data stored with device serial, recover the encrypted data
			rc = decryptStoredToken(token, index, prefStore, prefs, storedDeviceSerial);
		}
		return rc;
	}
	/**
	 * Decrypts the token's blob and re-encrypts it with the current device id bytes, or null when
	 * there is no id. It then stages the serial, the Base64 data and the device id at index and
	 * commits them once. The device id entry is skipped when the id is null.
	 */
	public static void saveBlob (OathToken token, ContextWrapper context, int index) {
		TokenCodec.logDebug("saving blob to storage");
		if (token != null) {
			PreferenceStore prefStore = new PreferenceStore(context, R.string.defaultPrefsFile);			
			String deviceSerial = prefStore.deviceSerial();
			SharedPreferences prefs = prefStore.getPrefs();
			SharedPreferences.Editor editor = prefs.edit();

			OathToken encryptedToken = OathToken.encryptBlob(OathToken.decryptBlob(token), deviceSerial != null ? deviceSerial.getBytes() : null);

			String serial = encryptedToken.getSerial();
			byte[] blob = encryptedToken.getDataBytes();

			TokenCodec.logDebug("saving serial: " + serial);

			prefStore.appendStringById(prefs, editor, R.string.encryptedBlobHash, serial, index);
			TokenCodec.logDebug("saving encrypted blob data: " + Base64Codec.encode(blob));
			prefStore.appendStringById(prefs, editor, R.string.encryptedBlobStorage, Base64Codec.encode(blob), index);

			if (deviceSerial != null) {
				prefStore.appendStringById(prefs, editor, R.string.deviceIDhash, deviceSerial, index);
			}			
			editor.commit();
		}
	}
	public static String readSerial (String serial, ContextWrapper context, int index) {

		PreferenceStore prefStore = new PreferenceStore(context, R.string.defaultPrefsFile);
		SharedPreferences prefs = prefStore.getPrefs();
		return prefStore.getIndexedStringFrom(prefs, R.string.tokenLabel, index, null);
	}

	static public boolean migrateOldData(PreferenceStore prefStore, ContextWrapper context) {
		Log.d("QuestSoftToken", "Migrating old data");
		// Index -1 makes loading read the bare, unindexed keys. The null text view means
		// persistToken writes only the blob entries.
		TokenManager migration = new TokenManager(null, context, -1);
		boolean migrated = migration.isActivated();

		if (migrated) {
			Log.d("QuestSoftToken", "The token is activated.  Storing under the new name.");
			SharedPreferences prefs = prefStore.getPrefs();
			// persistToken commits its own editor before the editor below is created.
			migration.persistToken(0);

			SharedPreferences.Editor editor = prefs.edit();

			// The new slot 0 gets a fixed name, the old display value and empty commands.
			prefStore.appendStringById(prefs, editor, R.string.selectedTokenID, "Token 1", 0);
			prefStore.appendStringById(prefs, editor, R.string.tokenDisplay, prefStore.readStringById(R.string.tokenDisplay, ""), 0);
			prefStore.appendStringById(prefs, editor, R.string.tokenCommands, "", 0);

			// Removes only the bare keys; slot keys such as the stem followed by "0" are separate
			// keys and stay.
			editor.remove(prefStore.resourceKey(R.string.encryptedBlobHash));
			editor.remove(prefStore.resourceKey(R.string.deviceIDhash));
			editor.remove(prefStore.resourceKey(R.string.tokenDisplay));
			editor.remove(prefStore.resourceKey(R.string.encryptedBlobStorage));
			editor.remove(prefStore.resourceKey(R.string.tokenLabel));
			
			editor.commit();
		} else {
			Log.d("QuestSoftToken", "Cannot migrate old data: Not activated");					
		}

		return migrated;
	}
	
	/**
	 * Migrates the old single-token data; true when there was a token.
	 */
	static public boolean isSeeded(PreferenceStore prefStore, ContextWrapper context) {
		return migrateOldData(prefStore, context);
	}

	/**
	 * Stages the label at index and commits it; a null serial writes nothing.
	 */
	public static void saveSerial (String serial, ContextWrapper context, int index) {
		TokenCodec.logDebug("saving blob to storage");
		if (serial != null) {
			PreferenceStore prefStore = new PreferenceStore(context, R.string.defaultPrefsFile);
			prefStore.deviceSerial();
			SharedPreferences prefs = prefStore.getPrefs();
			SharedPreferences.Editor editor = prefs.edit();

			prefStore.appendStringById(prefs, editor, R.string.tokenLabel, serial, index);

			editor.commit();
		}
	}
	
	/**
	 * Loads the token and reads its label at once; with a null context the token stays null.
	 */
	TokenManager(TextView target, ContextWrapper context, int index) {
		textView = target;
		this.context = context;
		this.index = index;
		loadToken(index);		
		updateSerial(index);		
	}

	/**
	 * Wraps an existing token without reading storage. Index -1 means generateCode persists it to
	 * the bare keys.
	 */
	TokenManager(ContextWrapper ctx, OathToken tok) {
		context = ctx;
		index = -1;
		token = tok;
	}
	
	/**
	 * A token counts as activated only when it is loaded and reports a positive digit count.
	 */
	boolean isActivated()  {
		return token != null && token.getDigitCount() > 0;
	}
	
	public OathToken getToken() {
		return token;
	}

	public String getSpecialChars() {
		return specialChars;
	}
	
	/**
	 * Shows a toast when no token is activated. Codes 0 and 5 both display the buffer and persist
	 * the token; code 5 is also set when generation throws, and the buffer then holds the
	 * exception text. Any other code clears the view and toasts the code with the token's status
	 * message.
	 */
	public void generateCode() {

		byte rc;

		if (!isActivated()) {
			Toast.makeText(context, R.string.notActivated, Toast.LENGTH_SHORT).show();
		} else {
			StringBuffer sb = new StringBuffer();
			try {
				rc = token.generateResponse(getSpecialChars(), sb, null);
			} catch (Exception e) {
				sb.append(e.toString());
				rc = 5;				
			}

			if (rc != 0 && rc != 5) {
				textView.setText("");
				Toast.makeText(context, Integer.toString(rc) + ":" + token.statusMessage, Toast.LENGTH_SHORT).show();
			} else {
				textView.setText(sb.toString());
				persistToken(index);
			}
		}
	}

	private void updateSerial(int index) {
		serial = readSerial(serial, context, index);
	}

	public void setSerialAndSave(int index, String topic) {
		serial = topic;
		saveSerial (serial,context, index);				

	}

	/**
	 * Saves the blob, then the text view's current contents as the cached display code; each step
	 * commits its own editor.
	 */
	public void persistToken(int index) {
		if (token != null) {
			TokenManager.saveBlob(token, context, index);
			if (textView != null) {
				PreferenceStore prefStore = new PreferenceStore(context, R.string.defaultPrefsFile);
				SharedPreferences prefs = prefStore.getPrefs();
				SharedPreferences.Editor editor = prefs.edit();
				prefStore.appendStringById(prefs, editor, R.string.tokenDisplay, textView.getText().toString(), index);
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The token stays null on any non-zero read code, and only code 15 shows the locked dialog. On
	 * success the cached display code is shown before the token is assigned.
	 */
	private void loadToken(int index) {
		token = null;
		if (null == context) {
			return;
		}
		
		Log.d("QuestSoftToken", "Loading a token from index " + index);

		PreferenceStore store = new PreferenceStore(context, R.string.defaultPrefsFile);
		SharedPreferences prefs = store.getPrefs();
		
		OathToken tok = new OathToken();
		
		byte rc = TokenManager.readBlob(tok, context, index);
		if (rc != 0) {
			if (rc == 15) {
				TokenCodec.logDebug("Locked token data...");
				token = null;
				TokenDialog dialog = new TokenDialog(context);
				dialog.setTitle(R.string.tokenLocked);
				dialog.setMessageRes(R.string.lockedToken);
				dialog.setPositiveButtonNoAction(R.string.ok);
				dialog.show();
			}			
		} else {
			// show the cached code for the token
			if (textView != null) {
				textView.setText(store.getIndexedStringFrom(prefs, R.string.tokenDisplay, index, ""));
			}
			token = tok;
		}
	}
	
}
