/*
 * Holds the controller, its storage and the current state. The states read the first two directly
 * and replace themselves through setState.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IStorage;

/**
 * Walks one controller through finding, picking and connecting its device. It starts hidden.
 */
public class StateManager {
	final Controller mController;
	final IStorage mStorage;
	/**
	 * Volatile, so a state set on one thread is seen by getCurrentState on another.
	 */
	private volatile State mState;

	private StateManager(Controller controller, IStorage storage) {
		mController = controller;
		mStorage = storage;
		mState = new HiddenState(this);
	}

	public static StateManager getStateManager(Controller controller, IStorage storage) {
		return new StateManager(controller, storage);
	}

	public State getCurrentState() {
		return mState;
	}

	void setState(State state) {
		mState = state;
	}

	// connects to the device (name===address) and shows the processing dialog
	void connect(String device) {
		mController.connect(device);
		// The controller is asked to connect before the state changes; the processing state then
		// checks isConnected once its listener is set.
		setState(new ProcessingDialogState(this));
	}
}
