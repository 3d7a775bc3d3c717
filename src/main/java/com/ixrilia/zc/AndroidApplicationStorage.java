/*
 * Stores one connector URI per controller id in a private SharedPreferences file and rebuilds it
 * as a Bluetooth connector on read. Setting null, or a connector whose URI can't be read, removes
 * the entry.
 */
package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Keeps each controller's last connector as its URI in the application's SharedPreferences.
 */
public class AndroidApplicationStorage implements IStorage {
	private static final String PREFERENCES = "com.ixrilia.zc";
	/**
	 * Prefix of each key, so controller 3 is kept under "lastStreamConnector.3".
	 */
	private static final String LAST_STREAM_CONNECTOR = "lastStreamConnector.";

	private final SharedPreferences mPreferences;

	private AndroidApplicationStorage(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public static IStorage getStorage(Context context) {
		return new AndroidApplicationStorage(context.getApplicationContext()
				.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
	}

	public IStreamConnector getLastStreamConnector(int controllerId) {
		String uri = mPreferences.getString(LAST_STREAM_CONNECTOR + controllerId, null);
		// Any stored URI comes back as a BluetoothStreamConnector, whatever kind of connector
		// stored it.
		return uri == null ? null : new BluetoothStreamConnector(uri);
	}

	public void setLastStreamConnector(int controllerId, IStreamConnector connector) {
		String key = LAST_STREAM_CONNECTOR + controllerId;
		SharedPreferences.Editor editor = mPreferences.edit();
		try {
			if (connector == null)
				editor.remove(key);
			else
				editor.putString(key, connector.getUri());
		} catch (IOException e) {
			// a connector whose address can't be read is forgotten
			editor.remove(key);
		}
		// commit writes synchronously, so a read right after it sees the change.
		editor.commit();
	}
}
