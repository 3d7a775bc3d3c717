/*
 * State shown while waiting for the attach. When built, it registers its own status listener on
 * the controller. A connected report goes to the dialog listener if one is set by then.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IStatusListener;

/**
 * Shown while the controller connects. Its listener hears processingDone once the controller is
 * connected.
 */
public class ProcessingDialogState extends State {
	/**
	 * Volatile because connected() runs on the Bluetooth thread while the listener is set from
	 * another thread.
	 */
	private volatile IProcessingDialogStateListener mListener;

	ProcessingDialogState(StateManager manager) {
		super(manager);
		manager.mController.addStatusListener(new IStatusListener() {
			public void connected(ControllerEvent e) {
				IProcessingDialogStateListener l = mListener;
				if (l != null)
					l.processingDone(ProcessingDialogState.this);
			}
			public void disconnected(DisconnectEvent e) {}
			public void batteryUpdate(BatteryEvent e) {}
		});
	}

	@Override
	public int getStateType() {
		return 2;
	}

	public void setProcessingDialogStateListener(IProcessingDialogStateListener l) {
		mListener = l;
		// Checking the controller right after setting the listener covers an attach that came
		// before any listener was set.
		if (mManager.mController.isConnected())
			l.processingDone(this);
		else
			l.messageUpdated(this, "Connecting...");
	}

	public void next() {
		mManager.setState(new HiddenState(mManager));
	}
}
