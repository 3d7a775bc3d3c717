/*
 * Immutable event holding one stick reading; Controller passes the Ixrilia x and y through
 * unchanged.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * The stick's position, each axis from -128 to 127.
 */
public class JoystickEvent extends ControllerEvent {
	private final int mX;
	private final int mY;

	public JoystickEvent(Controller source, int x, int y) {
		super(source);
		mX = x;
		mY = y;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}
}
