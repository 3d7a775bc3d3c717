/*
 * Offers the paired devices and, once one is chosen, remembers it and connects to it.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.zc.BluetoothStreamConnector;

public class UserChoiceState extends State {
	private final String[] mDevices;

	UserChoiceState(StateManager manager, String[] devices) {
		super(manager);
		mDevices = devices;
	}

	@Override
	public int getStateType() {
		return 1;
	}

	/**
	 * The paired devices, each as name===address.
	 */
	public String[] getChoiceList() {
		return mDevices;
	}

	/**
	 * Remembers the chosen device as the controller's last connector and connects to it.
	 */
	public void select(int index) {
		// Stored first, so a later HiddenState finds this device. An index out of range throws
		// before anything is stored.
		mManager.mStorage.setLastStreamConnector(mManager.mController.getId(),
				BluetoothStreamConnector.forDevice(mDevices[index]));
		mManager.connect(mDevices[index]);
	}
}
