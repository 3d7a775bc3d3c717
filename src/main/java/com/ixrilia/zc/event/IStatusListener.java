/*
 * Receives a controller's attach, detach and battery reports.
 */
package com.ixrilia.zc.event;

public interface IStatusListener {
	public void connected(ControllerEvent e);
	public void disconnected(DisconnectEvent e);
	public void batteryUpdate(BatteryEvent e);
}
