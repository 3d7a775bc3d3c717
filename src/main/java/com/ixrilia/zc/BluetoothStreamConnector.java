/*
 * Holds an RFCOMM URI, either as given or built from a paired device's name===address string.
 */
package com.ixrilia.zc;

import java.util.Locale;

/**
 * An RFCOMM connector: btspp:// and the device address without colons, lower case, then :1 for
 * channel 1, the channel that BTHelper connects on.
 */
public class BluetoothStreamConnector implements IStreamConnector {
	private final String mUri;

	public BluetoothStreamConnector(String uri) {
		mUri = uri;
	}

	// device is a paired device as Ixrilia.GetPairedZeemotes gives it: name===address
	public static BluetoothStreamConnector forDevice(String device) {
		String address = device.substring(device.indexOf("===") + 3);
		return new BluetoothStreamConnector("btspp://" + address.replaceAll(":", "").toLowerCase(Locale.US) + ":1");
	}

	public String getUri() {
		return mUri;
	}
}
