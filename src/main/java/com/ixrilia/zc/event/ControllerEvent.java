/*
 * Base of all controller events; getSource gives back the Controller that sent it.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

import java.util.EventObject;

/**
 * An event of one controller, which is its source.
 */
public class ControllerEvent extends EventObject {
	public ControllerEvent(Controller source) {
		super(source);
	}
}
