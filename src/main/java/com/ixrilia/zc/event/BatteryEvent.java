/*
 * Event sent to status listeners when the controller reports its voltage.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

public class BatteryEvent extends ControllerEvent {
	public BatteryEvent(Controller source) {
		super(source);
	}
}
