/*
 * First state of the connection process: it either reconnects to the remembered device or moves on
 * to a user choice.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.zc.BluetoothStreamConnector;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;

public class HiddenState extends State {

	HiddenState(StateManager manager) {
		super(manager);
	}

	@Override
	public int getStateType() {
		return 0;
	}

	/**
	 * Connects at once to the stored connector's device if it is paired, else offers the paired
	 * devices to choose from.
	 */
	public void startConnectionProcess() throws IOException {
		IStreamConnector last = mManager.mStorage.getLastStreamConnector(mManager.mController.getId());
		String[] devices = mManager.mController.getPairedDevices();
		if (last != null) {
			for (String device : devices) {
				// Matches by rebuilding each paired device's URI. A stored connector whose getUri
				// throws ends the call with IOException.
				if (BluetoothStreamConnector.forDevice(device).getUri().equals(last.getUri())) {
					mManager.connect(device);
					return;
				}
			}
		}
		// With no Bluetooth the device list is empty, so the user choice state has nothing to
		// offer.
		mManager.setState(new UserChoiceState(mManager, devices));
	}
}
