/*
 * Wraps one private SharedPreferences file, whose name is a string resource, and addresses keys
 * either directly or by string resource id. Besides single boolean, int and string values it keeps
 * indexed lists. Entry i of a group lives under the group key followed by i, and the group's
 * length lives under the key plus "-count". The list writers take the caller's SharedPreferences
 * and Editor and only stage changes, so the caller must commit; the single-value save methods
 * commit on their own. It also derives a device identifier from the system serial or ANDROID_ID.
 */
package com.raldaro.token.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import app.sdk.TokenCodec;

public class PreferenceStore {
	
	/**
	 * Grows the stored count so that it covers entryIndex and never shrinks it. Example: with
	 * count 2, writing index 4 sets the count to 5, leaving indexes 2 and 3 unwritten, so they
	 * read back as the default. The old count is read from prefs, not from the editor, so counts
	 * staged but not yet committed are not seen.
	 */
	private void advanceCount(SharedPreferences prefs, SharedPreferences.Editor editor, String entryGroup, int entryIndex) {
		int lastCount = readCount(prefs, entryGroup);
		
		if (entryIndex >= lastCount) {
			int count = entryIndex + 1;
			if (count < 1) count = 1;
			setCount(prefs, editor, entryGroup, count);
		}
	}
	
	/**
	 * Clamps negative counts to 0 and only stages the value on the editor.
	 */
	private void setCount(SharedPreferences prefs, SharedPreferences.Editor editor, String entryGroup, int count) {
		if (count < 0) {
			count = 0;
		}
		editor.putInt(countKey(entryGroup), count);
	}

	/**
	 * Strips spaces, tabs, line breaks, underscores and hyphens; for example "AB-12 34" becomes
	 * "AB1234".
	 */
	public static String removeSeparators(String text) {
		return text.replaceAll("[ \t\r\n_-]", "");
	}
	
	Context context = null;
	
	/**
	 * The preference key is the text of the string resource, or "" when the resource cannot be
	 * found.
	 */
	public String resourceKey(int resourceKey) { return resourceString(resourceKey, ""); }
	public String resourceString(int resourceId, String defaultValue) { return resourceText(context, resourceId, defaultValue); }
	public static String resourceText(Context context, int resourceId, String defaultValue) {
		return context.getResources().getText(resourceId, defaultValue).toString();
	}

	public String readStringById(int key, String defaultValue) { return readString(resourceKey(key), defaultValue); }
	public String readString(String key, String defaultValue) { return getStringFrom(getPrefs(), key, defaultValue); }
	public String getStringFrom(SharedPreferences prefs, String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void saveBooleanById(int key, boolean value) { saveBoolean(resourceKey(key), value); }
	public void saveBoolean(String key, boolean value) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		putBoolean(prefs, editor, key, value);
		editor.commit();
	}
	public void putBoolean(SharedPreferences prefs, SharedPreferences.Editor editor, String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public boolean getBooleanById(int key, boolean defaultValue) { return getBoolean(resourceString(key, ""), defaultValue); }
	public boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences prefs = getPrefs();

		return getBooleanFrom(prefs, key, defaultValue);
	}
	public boolean getBooleanFrom(SharedPreferences prefs, String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	
	public void saveIntById(int key, int val) { saveInt(resourceKey(key), val); }	
	public void saveInt(String key, int val) {
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	public int getCount(int key) { return getCountById(getPrefs(), key); }	
	public int getCountById(SharedPreferences prefs, int key) { return readCount(prefs, resourceKey(key)); }
	/**
	 * The length is stored under key + "-count" and reads as 0 for a group that was never written.
	 */
	public int readCount(SharedPreferences prefs, String key) { return prefs.getInt(countKey(key), 0); }

	public String getIndexedString(int keyname, int idx, String defaultValue) {
		return getIndexedStringFrom(getPrefs(), keyname, idx, defaultValue);
	}
	public String getIndexedStringFrom(SharedPreferences prefs, int key, int idx, String defaultValue) {
		return getIndexedEntry(prefs, resourceKey(key), idx, defaultValue);
	}
	
	public String getIndexedEntry (SharedPreferences prefs, String key, int idx, String defaultValue) {
		return getStringFrom(prefs, indexedKey(key, idx), defaultValue);
	}

	public void appendStringById(SharedPreferences prefs, SharedPreferences.Editor editor, int keyname, String value, int idx) {
		appendString(prefs, editor, resourceKey(keyname), value, idx);
	}
	
	/**
	 * Advances the count first so the list length covers idx, then stages the value; nothing is
	 * committed here.
	 */
	public void appendString(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String value, int idx) {
		String indexed = indexedKey(key, idx);
		advanceCount(prefs, editor, key, idx);
		editor.putString(indexed, value);		
	}

	public String[] getEntriesById(int key) { return getEntries(resourceKey(key)); }
	public String[] getEntries(String key) { return readEntries(getPrefs(), key); }

	/**
	 * Returns an array as long as the stored count, with "" for any slot never written, and an
	 * empty array when the count is 0.
	 */
	public String[] readEntries(SharedPreferences prefs, String key) {
		int numEntries = readCount(prefs, key);
		String[] entries = new String[numEntries];
		
		for (int i = 0; i < numEntries; ++i) {
			entries[i] = getIndexedEntry(prefs, key, i, "");
		}

		return entries;
	}
	private String indexedKey(String stem, int idx) {
		String s = Integer.toString(idx);
		// A negative index maps to the bare stem, so index -1 addresses the plain single-value key
		// instead of a list slot.
		return stem + (idx < 0 ? "" : s);
	}
	private String countKey(String stem) {
		return stem + "-count";
	}

	public int getIntById(int key, int defaultValue) { return getInt(resourceString(key, ""), defaultValue); }

	public int readInt(SharedPreferences prefs, String key, int defaultValue) { return prefs.getInt(key, defaultValue); }

	public int getInt(String key, int defaultValue) { return readInt(getPrefs(), key, defaultValue); }
	
	public void removeIndexed(SharedPreferences prefs, SharedPreferences.Editor editor, int keyname, int idx) {
		removeEntry(prefs, editor, resourceKey(keyname), idx);
	}
	
	/**
	 * Shifts every entry after idx down by one, removes the now-duplicate last slot and lowers the
	 * count by one. Example: with count 3, removing index 0 copies slot 1 to 0 and slot 2 to 1,
	 * removes slot 2 and sets the count to 2. Reads come from prefs, so this group must have no
	 * uncommitted changes in the editor.
	 */
	public void removeEntry(SharedPreferences prefs, SharedPreferences.Editor editor, String entry, int idx) {
		int numTokens = readCount(prefs, entry);
		
		for (; idx < numTokens -1; ++idx) {			
			String t = prefs.getString(indexedKey(entry, idx + 1), "");
			editor.putString(indexedKey(entry, idx), t);
		}
		editor.remove(indexedKey(entry, idx));
		setCount(prefs, editor, entry, readCount(prefs, entry) - 1);
	}

	public boolean isNameAvailableForKey(String newName, String entryGroup) {
		return isNameAvailableIn(newName, getPrefs(), entryGroup, -1);
	}
	
	/**
	 * Compares case-insensitively against each entry except the one at the excluding index, where
	 * -1 checks them all, and stops at the first match.
	 */
	public boolean isNameAvailableIn(String newName, SharedPreferences prefs, String entryGroup, int excluding)  {
		boolean available = true;
		int numActivations = readCount(prefs, entryGroup);
		for (int i = 0; available && (i < numActivations); ++i) {
			if (i != excluding) {
				String name = getIndexedEntry(prefs, entryGroup, i, "");
				available = !name.equalsIgnoreCase(newName);  // name not in use
			}
		}
		return available;
	}
	
	public boolean isNameAvailable(String newName, int keyname) {
		return isNameAvailableIn(newName, getPrefs(), resourceKey(keyname), -1);
	}

	/**
	 * First tries the ro.serialno system property through reflection. If that throws, is empty or
	 * equals "unknown", it falls back to ANDROID_ID. The info logs record only whether a value was
	 * found, not the value itself.
	 */
	public String legacyDeviceSerial() {
		String serial = null;

		try {
			// get the serial from the system properties
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");

			TokenCodec.logDebug("Serial from SystemProperties: " + (serial != null ? serial : "null"));
		} catch (Exception exception) {
			// serial could not be found
		}
		Log.i("PF","serial: " + (serial != null ? "<hidden>" : "null"));
		if (serial == null || serial.length() == 0 || serial.equals("unknown")) {

			// get the serial from settings.secure
			serial =  Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			Log.i("PF","serial: " + (serial != null ? "<hidden>" : "null"));
			TokenCodec.logDebug("Serial from Settings.Secure: " + (serial != null ? serial : "null"));
		}
		return serial;
	}


	/**
	 * Unlike legacyDeviceSerial, this reads ANDROID_ID directly on API 26 and later and uses the
	 * system property only on older versions. The fallback is the same, and the result can still
	 * be null.
	 */
	public String deviceSerial() {
		String serial = null;

		try {

			// get the serial from api 26 (8.0) onwards
			if (Build.VERSION.SDK_INT >= 26) {
				serial =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				TokenCodec.logDebug("Serial from API: " + (serial != null ? serial : "null"));
			}
			else {
				// get the serial from the system properties
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serial = (String) get.invoke(c, "ro.serialno");

				TokenCodec.logDebug("Serial from SystemProperties: " + (serial != null ? serial : "null"));
			}
		} catch (Exception exception) {
			// serial could not be found
		}

		if (serial == null || serial.length() == 0 || serial.equals("unknown")) {

			// get the serial from settings.secure
			serial =  Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

			TokenCodec.logDebug("Serial from Settings.Secure: " + (serial != null ? serial : "null"));
		}
		return serial;
	}
	
	/**
	 * Opens the named file on every call; the context must already be set.
	 */
	public SharedPreferences getPrefs() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * The prefs file name is itself read from a string resource.
	 */
	PreferenceStore(Context ctx, int resourceId) {
		context = ctx;
		prefsName = resourceKey(resourceId);
	}

	String prefsName = null;
}
