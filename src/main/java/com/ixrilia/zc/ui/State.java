/*
 * Base of the connection states; each holds the manager that owns the controller and storage, and
 * reports a numeric type.
 */
package com.ixrilia.zc.ui;

/**
 * One step of the connection process that a StateManager walks through.
 */
public abstract class State {
	protected final StateManager mManager;

	State(StateManager manager) {
		mManager = manager;
	}

	// 0 hidden, 1 user choice, 2 processing dialog
	public abstract int getStateType();
}
