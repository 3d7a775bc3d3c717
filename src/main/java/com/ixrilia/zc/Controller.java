/*
 * Receives the Ixrilia callbacks for one joystick and keeps whether it is attached. Each callback
 * becomes a fresh event object, sent to every listener of the matching kind. Listeners may be
 * added from any thread while the Bluetooth thread is delivering. When no Ixrilia was created,
 * connect and disconnect do nothing and getPairedDevices returns an empty array.
 */
package com.ixrilia.zc;

import android.util.Log;

import com.ixrilia.bt.Ixrilia;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Ixrilia JS1 joystick. It drives one Ixrilia connection and hands what the joystick reports
 * to its listeners as events. The Ixrilia calls come on the Bluetooth thread.
 */
public class Controller implements Ixrilia.IxriliaListener {
	// game actions of buttons A, B, C and D
	private static final int[] GAME_ACTIONS = { 8, 7, 5, 6 };

	private final int mId;
	/**
	 * Copy-on-write lists let the Bluetooth thread iterate a snapshot while another thread adds a
	 * listener, without locking.
	 */
	private final List<IButtonListener> mButtonListeners = new CopyOnWriteArrayList<IButtonListener>();
	private final List<IJoystickListener> mJoystickListeners = new CopyOnWriteArrayList<IJoystickListener>();
	private final List<IStatusListener> mStatusListeners = new CopyOnWriteArrayList<IStatusListener>();
	// null when the device has no Bluetooth
	private final Ixrilia mIxrilia;
	/**
	 * Volatile, so isConnected called off the Bluetooth thread sees the latest attach or detach.
	 */
	private volatile boolean mConnected = false;

	public Controller(int id) {
		mId = id;
		mIxrilia = Ixrilia.Create(this);
	}

	public int getId() {
		return mId;
	}

	public void addButtonListener(IButtonListener l) {
		mButtonListeners.add(l);
	}

	public void addJoystickListener(IJoystickListener l) {
		mJoystickListeners.add(l);
	}

	public void addStatusListener(IStatusListener l) {
		mStatusListeners.add(l);
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * The paired Ixrilia JS1 devices, each as name===address.
	 */
	public String[] getPairedDevices() {
		return mIxrilia == null ? new String[0] : mIxrilia.GetPairedZeemotes();
	}

	public void connect(String device) {
		if (mIxrilia != null)
			mIxrilia.Connect2(device);
	}

	public void disconnect() throws IOException {
		if (mIxrilia != null)
			mIxrilia.Close();
	}

	public void OnDeviceAttached() {
		// The flag is set before the listeners run, so a listener that calls isConnected sees
		// true.
		mConnected = true;
		for (IStatusListener l : mStatusListeners)
			l.connected(new ControllerEvent(this));
	}

	public void OnKeyDown(char key) {
		// key indexes GAME_ACTIONS counting from 'A', so 'C' gives index 2 and action 5; only 'A'
		// to 'D' are in range.
		for (IButtonListener l : mButtonListeners)
			l.buttonPressed(new ButtonEvent(this, GAME_ACTIONS[key - 'A']));
	}

	public void OnKeyUp(char key) {
		for (IButtonListener l : mButtonListeners)
			l.buttonReleased(new ButtonEvent(this, GAME_ACTIONS[key - 'A']));
	}

	public void OnJoy(int x, int y) {
		for (IJoystickListener l : mJoystickListeners)
			l.joystickMoved(new JoystickEvent(this, x, y));
	}

	public void OnVoltage(short voltage) {
		for (IStatusListener l : mStatusListeners)
			l.batteryUpdate(new BatteryEvent(this));
	}

	public void OnDeviceDetatched() {
		mConnected = false;
		for (IStatusListener l : mStatusListeners)
			l.disconnected(new DisconnectEvent(this));
	}

	public boolean OnError(String title, String error) {
		// Logs the error as a warning under the tag Controller and returns false for every error.
		Log.w("Controller", title + ": " + error);
		return false;
	}
}
