/*
 * Event sent to status listeners when the controller reports that it is detached.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

public class DisconnectEvent extends ControllerEvent {
	public DisconnectEvent(Controller source) {
		super(source);
	}
}
