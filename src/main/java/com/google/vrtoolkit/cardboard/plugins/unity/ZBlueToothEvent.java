/*
 * Turns input from a Bluetooth gamepad into calls on a registered ZKeyCallback, which is cast to
 * Activity and so must be one. The host forwards key and generic motion events to the public
 * handle methods; joystick positions are mapped to D-pad codes and reported as down, up and
 * long-press events. A repeating timer polls bonded Bluetooth devices and input devices to report
 * attach and detach. All state is static and is shared by the caller's thread and the timer
 * threads; callbacks are posted to the UI thread and run only while that activity is on top.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ZBlueToothEvent {
	private static ZKeyCallback mCallback = null;
	/**
	 * True once a down has been reported for the current joystick direction, so that a later
	 * neutral position can send the matching up.
	 */
	private static boolean onKey = false;
	/**
	 * Counts directional joystick moves; it is reset only by the neutral pair, not by a change of
	 * direction.
	 */
	private static int keyNum = 0;
	private static SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();
	private static int keyStep = 30;
	/**
	 * With 1, keyNum % averNum is always 0, so every directional move tries to send a down.
	 */
	private static int averNum = 1;
	private static int mKeyDownDelay = 500;
	/**
	 * Gate that blocks repeated downs until a key up arrives or mKeyDownDelay ms pass.
	 */
	private static boolean mKeyEnable = true;

	private static BluetoothAdapter mAdapter;
	private static Timer mTimer;
	private static boolean isConnected = false;
	private static boolean isEnable = true;

	private static int currentKeyCode = 0;

	public static void setListener(ZKeyCallback callback) {
		if (!isEnable)
			return;

		mCallback = callback;
		onKey = false;
		keyNum = 0;
		getConnect();
	}

	public static void releaseListener() {
		mCallback = null;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public static void setKeyDownDelay(int delay) {
		// Timer.schedule rejects negative delays, so zero or less becomes 1 ms.
		mKeyDownDelay = delay <= 0 ? 1 : delay;
	}

	public static boolean isConnected() {
		return isConnected;
	}

	public static void setEnable(boolean enable) {
		isEnable = enable;
		if (!isEnable && mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private static void onDeviceAttach() {
		// isConnected makes repeated polls report an attach only once per change.
		if (!isEnable || isConnected)
			return;
		isConnected = true;
		ZKeyEvent.setEnable(false);
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null && isTopActivity(activity))
						mCallback.onDeviceAttach();
				}
			});
		}
	}

	private static void onKeyDown(final int keyCode) {
		if (!isEnable || !mKeyEnable)
			return;
		// Closing the gate here, and reopening it on the timer below, limits downs to one per
		// mKeyDownDelay ms unless an up arrives first.
		mKeyEnable = false;
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null && isTopActivity(activity))
						mCallback.onZKeyDown(keyCode);
				}
			});
		}
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				mKeyEnable = true;
			}

		}, mKeyDownDelay);
	}

	private static void onKeyUp(final int keyCode) {
		if (!isEnable)
			return;

		// A key up reopens the down gate at once, without waiting for the delay timer.
		mKeyEnable = true;
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null && isTopActivity(activity))
						mCallback.onZKeyUp(keyCode);
				}
			});
		}
	}

	private static void onKeyLongPress(final int keyCode) {
		if (!isEnable)
			return;
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null && isTopActivity(activity))
						mCallback.onZKeyLongPress(keyCode);
				}
			});
		}
	}

	private static void onDeviceDetatch() {
		if (!isEnable || !isConnected)
			return;

		isConnected = false;
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCallback != null && isTopActivity(activity))
						mCallback.onDeviceDetatch();
				}
			});
		}
	}

	private static boolean isTopActivity(Activity activity) {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at the top activity of the most recent task and matches it by class-name
		// containment.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		if (cn.getClassName().contains(activity.getClass().getName())) {
			isTop = true;
		}
		return isTop;
	}

	/**
	 * Only L1, R1 and L2 are handled; the return value tells the host whether the key was
	 * consumed, and startTracking lets the framework later report a long press for it.
	 */
	public static boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean isKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_L1:
			onKeyDown(KeyEvent.KEYCODE_BUTTON_L1);
			event.startTracking();
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			onKeyDown(KeyEvent.KEYCODE_BUTTON_R1);
			event.startTracking();
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			onKeyDown(KeyEvent.KEYCODE_BUTTON_L2);
			event.startTracking();
			break;
		default:
			isKey = false;
			break;
		}

		return isKey;
		
	}

	public static boolean handleKeyUp(int keyCode, KeyEvent event) {
		boolean isKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_L1:
			onKeyUp(KeyEvent.KEYCODE_BUTTON_L1);
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			onKeyUp(KeyEvent.KEYCODE_BUTTON_R1);
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			onKeyUp(KeyEvent.KEYCODE_BUTTON_L2);
			break;
		default:
			isKey = false;
			break;
		}

		return isKey;
		}
	
	public static boolean handleKeyLongPress(int keyCode, KeyEvent event) {

		boolean isKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_L1:
			onKeyLongPress(KeyEvent.KEYCODE_BUTTON_L1);
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			onKeyLongPress(KeyEvent.KEYCODE_BUTTON_R1);
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			onKeyLongPress(KeyEvent.KEYCODE_BUTTON_L2);
			break;
		default:
			isKey = false;
			break;
		}

		return isKey;
	}

	public static void handleGenericMotionEvent(MotionEvent event) {
		if (((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
				&& (event.getAction() == MotionEvent.ACTION_MOVE)) {
			InputDeviceState state = getInputDeviceState(event);
			if (state == null)
				return;

			int position[] = state.onJoystickMotion(event);

			int posX = position[0];
			int posY = position[1];

			// The pair (-128, -128) counts as no direction: the counter resets and any reported
			// down is closed with an up.
			if (posX == -(1 << 7) && posY == -(1 << 7)) {
				keyNum = 0;
				checkAndInitKeyState();
			}
			// 向左
			else if (posX == 0
					|| (posX >= 0 && posY == -(1 << 7))
					|| (posX >= 0
							&& posY > 0
							&& posX * 1.0f / posY < 1.0f)
					|| (posX >= 0
							&& posY <= -1
							&& posY != -(1 << 7)
							&& posX * 1.0f / posY >= -1.0f)) {
				// Example: posX 20, posY 40 gives 20/40 = 0.5 < 1, so this branch; 20 <= keyStep
				// 30 sends DPAD_LEFT, while posX 50 would release the key instead.
				if (posX <= keyStep) {
					currentKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					handleKeyState();
				}
				else
					checkAndInitKeyState();
			}
			// 向右
			else if (posX == -1
					|| (posX <= -1 && posY == -(1 << 7))
					|| (posX <= -1
							&& posX != -(1 << 7)
							&& posY > 0 && posX * 1.0f / posY <= -1.0f)
					|| (posX <= -1
							&& posX != -(1 << 7)
							&& posY <= -1 && posX * 1.0f / posY < 1.0f)) {
				// Example: posX -20, posY -40 gives 0.5 < 1; -20 >= -30 sends DPAD_RIGHT.
				if (posX >= -keyStep) {
					currentKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					handleKeyState();
				}else
					checkAndInitKeyState();
			}
			// 向上
			else if (posY == 0
					|| (posY >= 0 && posX == -(1 << 7))
					|| (posY > 0
							&& posX > 0 && posX * 1.0f / posY >= 1.0f)
					|| (posY > 0 && posX <= -1 && posX != -(1 << 7) && posX
							* 1.0f / posY < -1.0f)) {
				// Only values up to keyStep count as a press; larger ones release any held key.
				if (posY <= keyStep) {
					currentKeyCode = KeyEvent.KEYCODE_DPAD_UP;
					handleKeyState();
				}else
					checkAndInitKeyState();
			}
			// 向下
			else if (posY == -1
					|| (posY <= -1 && posX == -(1 << 7) || (posY <= -1
							&& posY != -(1 << 7) && posX > 0 && posX * 1.0f
							/ posY < -1.0f))
					|| (posY <= -1 && posY != -(1 << 7) && posX <= -1 && posX
							* 1.0f / posY >= 1.0f)) {
				if (posY >= -keyStep) {
					currentKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					handleKeyState();
				}else
					checkAndInitKeyState();
			}
		}
	}

	/**
	 * Sends an up only if a down was reported for a nonzero code, then clears both so the next
	 * move starts fresh.
	 */
	private static void checkAndInitKeyState() {
		if (onKey) {
			if (currentKeyCode > 0)
				onKeyUp(currentKeyCode);
		}
		currentKeyCode = 0;
		onKey = false;
	}

	private static void handleKeyState() {
		keyNum++;
		// The first move after a release always sends a down; later moves send one too because
		// averNum is 1, subject to the mKeyEnable gate.
		if (!onKey || keyNum % averNum == 0) {
			onKeyDown(currentKeyCode);
			onKey = true;
		}
		// Fires once, on exactly the tenth directional move since the last neutral pair, e.g. ten
		// move events held in any directions.
		if(keyNum ==10)
			onKeyLongPress(currentKeyCode);
	}

	private static InputDeviceState getInputDeviceState(InputEvent event) {
		final int deviceId = event.getDeviceId();
		// States are cached per device id; a missing InputDevice returns null and the event is
		// dropped.
		InputDeviceState state = mInputDeviceStates.get(deviceId);
		if (state == null) {
			final InputDevice device = event.getDevice();
			if (device == null)
				return null;

			state = new InputDeviceState(device);
			mInputDeviceStates.put(deviceId, state);
		}
		return state;
	}

	@SuppressLint("NewApi")
	public static void getConnect() {
		// No adapter means no polling and no callbacks; a disabled adapter reports a detach.
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mAdapter != null) {
			if (mAdapter.isEnabled())
				checkConnect();
			else
				onDeviceDetatch();
		}
	}


	protected static void checkConnect() {
		// Cancelling first keeps only one poll running when setListener is called again.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					boolean bconn = false;
					Set<BluetoothDevice> bondeds = mAdapter.getBondedDevices();
					outer:
					for (BluetoothDevice v : bondeds) {
						// String.valueOf turns a null name into the string "null", so unnamed
						// devices fail the prefix test instead of throwing.
						if (String.valueOf(v.getName()).startsWith("Mojing")) {
							{
								int devices[] = InputDevice.getDeviceIds();
								for (int i = 0; i < devices.length; i++) {
									InputDevice dev = InputDevice
											.getDevice(devices[i]);
									if (dev == null)
										continue;
									String name = dev.getName();
									// Any input device with that exact name, or with "hid" in its
									// lowercased name, counts as connected; it is not matched to
									// the bonded device.
									if (name.equals("Mojing")
											|| name.toLowerCase().contains("hid")) {
										bconn = true;
										break outer;
									}
								}
							}
						}
					}
					// Runs 1 s after scheduling and every 3 s after that; attach and detach ignore
					// repeats of the current state.
					if (bconn) {
						onDeviceAttach();
					} else {
						onDeviceDetatch();
					}
				} catch (Exception e) {
				}
			}

		}, 1000, 3000);
	}
}
