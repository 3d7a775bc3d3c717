/*
 * Receives controller attach, detach and key events; implementors must be Activities.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

public interface ZKeyCallback {
	public void onDeviceAttach();
	public void onDeviceDetatch();
	public boolean onZKeyLongPress(int keyCode);
	public boolean onZKeyDown(int keyCode);
	public boolean onZKeyUp(int keyCode);
}
