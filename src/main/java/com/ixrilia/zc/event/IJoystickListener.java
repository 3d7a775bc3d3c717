/*
 * Receives every stick position that the controller reports, as a JoystickEvent.
 */
package com.ixrilia.zc.event;

public interface IJoystickListener {
	public void joystickMoved(JoystickEvent e);
}
