/*
 * Receives a ButtonEvent for each press and each release, on the Bluetooth thread.
 */
package com.ixrilia.zc.event;

public interface IButtonListener {
	public void buttonPressed(ButtonEvent e);
	public void buttonReleased(ButtonEvent e);
}
