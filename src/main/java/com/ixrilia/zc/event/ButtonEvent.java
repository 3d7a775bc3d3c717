/*
 * Event for a button press or release, carrying the button's game action from Controller's table.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

public class ButtonEvent extends ControllerEvent {
	private final int mGameAction;

	public ButtonEvent(Controller source, int gameAction) {
		super(source);
		mGameAction = gameAction;
	}

	public int getButtonGameAction() {
		return mGameAction;
	}
}
