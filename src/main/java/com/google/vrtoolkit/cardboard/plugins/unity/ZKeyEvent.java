/*
 * Turns events from a game controller into Android key codes and passes them to one registered
 * callback, which must also be an Activity. getInstance builds one shared instance. Its initData
 * creates the controller, drops a stored connector that points at a different bonded device, and
 * attaches button, joystick and status listeners. Pushing the joystick to an axis extreme gives a
 * D-pad key down that repeats on a timer and adds one long press, and easing back sends key up.
 * While a callback is set and no device is connected, startReconnect polls the connection state
 * machine every three seconds, and disconnect tears the shared instance down.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.IProcessingDialogStateListener;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;
import com.ixrilia.zc.ui.UserChoiceState;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ZKeyEvent{

	/**
	 * Shared instance; disconnect clears it, so the next getInstance builds a fresh controller.
	 */
	static ZKeyEvent mInstance;
	private Context mContext;
	private Controller mController;

	/**
	 * Last extreme latched per axis: 0 when centred, 127 or -128 while that direction key is held;
	 * it decides whether a move means key down or key up.
	 */
	private int mX = 0;
	private int mY = 0;

	/**
	 * Repeat timer for a held direction; mDelayTimes counts its ticks and isLongSend limits the
	 * long press to one per hold.
	 */
	private Timer mTimer;
	private int mDelayTimes=0;
	private boolean isLongSend = false;

	/**
	 * Set by the status listener; while false and a callback exists, the reconnect poll keeps
	 * running.
	 */
	static boolean isDeviceConn = false;
	static ZKeyCallback mCallback;
	static Timer reConnectTimer = null;
	private static boolean isEnable = true;
	/**
	 * Used as both the initial delay and the period of the repeat timer, in milliseconds.
	 */
	private static int mKeyDownDelay = 500;
	private static String TAG = "ZKeyEvent";

	private ZKeyEvent(Context context){
		mContext = context;
		initData();
	}
	
	/**
	 * Creates the shared instance from the first context passed and ignores later contexts;
	 * returns null while disabled.
	 */
	public static ZKeyEvent getInstance(Context context) {
		if(!isEnable){
			return null;
		}
		if (mInstance == null) {
			mInstance = new ZKeyEvent(context);
		}
		return mInstance;
	}

	/**
	 * Starting the poll needs an existing instance, otherwise startReconnect schedules nothing, so
	 * getInstance should be called first; a null callback cancels the poll.
	 */
	public static void setCallback(ZKeyCallback callback){
		if(!isEnable){
			return ;
		}
		mCallback = callback;
		if(callback != null && !isDeviceConn){
			startReconnect();
		}else if(callback == null){
			if (reConnectTimer != null) {
				reConnectTimer.cancel();
			}
		}
	}

	/**
	 * Disabling also disconnects, which releases the controller and the shared instance.
	 */
	public static void setEnable(boolean enable){
		isEnable = enable;
		if(!isEnable){
			disconnect();
		}
	}

	public static void setKeyDownDelay(int delay){
		// Clamped to at least 1 because Timer.schedule rejects a period that is not positive.
		mKeyDownDelay = delay>0 ? delay : 1;
	}
	
	final void initData() {
		mController = new Controller(1);
		IStorage storage = AndroidApplicationStorage.getStorage(mContext);
		IStreamConnector isc = storage.getLastStreamConnector(mController.getId());
		// The stored connector is checked against bonded devices before the state manager is built
		// from the same storage.
		if (!checkAddress(isc)) {
			storage.setLastStreamConnector(mController.getId(), null);
		}
		mStateManager = StateManager.getStateManager(mController, storage);
		// buttons are reported as Android gamepad key codes (L2, R1, L1)
		mController.addButtonListener(new IButtonListener() {
			@Override
			public void buttonReleased(ButtonEvent e) {
				// Actions outside the switch leave keyCode at 0, and it is still forwarded.
				int keyCode = 0;
				switch (e.getButtonGameAction()) {
				case 5:
					keyCode = KeyEvent.KEYCODE_BUTTON_L2;
					break;
				case 7:
					keyCode = KeyEvent.KEYCODE_BUTTON_R1;
					break;
				case 8:
					keyCode = KeyEvent.KEYCODE_BUTTON_L1;
					break;
				}
				onKeyUp(keyCode);
			}
			@Override
			public void buttonPressed(ButtonEvent e) {
				int keyCode = 0;
				switch (e.getButtonGameAction()) {
				case 5:
					keyCode = KeyEvent.KEYCODE_BUTTON_L2;
					break;
				case 7:
					keyCode = KeyEvent.KEYCODE_BUTTON_R1;
					break;
				case 8:
					keyCode = KeyEvent.KEYCODE_BUTTON_L1;
					break;
				}
				onKeyDown(keyCode);
			}
		});
		mController.addJoystickListener(new IJoystickListener() {
			@Override
			public void joystickMoved(JoystickEvent e) {
				int x = e.getX();
				int y = e.getY();
				// Only one branch runs per move, and press checks come before release checks. A
				// press needs the exact extreme, and a release needs the value to fall inside
				// ±100. Example: mX is 0 and x arrives as 127, so RIGHT goes down, mX latches to
				// 127 and repeats start. A later x of 90 cancels the repeats, sends RIGHT up and
				// resets mX.
				if (mX == 0 && x == 127) {  
					//right
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
					mX = x;
					delayKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
				} else if (mX == 0 && x == -128) {
					//left
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT);
					mX = x;
					delayKeyDown(KeyEvent.KEYCODE_DPAD_LEFT);
				} else if (mY == 0 && y == 127) {
					//down
					onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN);
					mY = y;
					delayKeyDown(KeyEvent.KEYCODE_DPAD_DOWN);
				} else if (mY == 0 && y == -128) {
					//up
					onKeyDown(KeyEvent.KEYCODE_DPAD_UP);
					mY = y;
					delayKeyDown(KeyEvent.KEYCODE_DPAD_UP);
				} else if (mX == 127 && x < 100) {
					//right
					cancelDelay();
					onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
					mX = 0;
				} else if (mX == -128 && x > -100) {
					//left
					cancelDelay();
					onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT);
					mX = 0;
				} else if (mY == 127 && y < 100) {
					//down
					cancelDelay();
					onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN);
					mY = 0;
				} else if (mY == -128 && y > -100) {
					//up
					cancelDelay();
					onKeyUp(KeyEvent.KEYCODE_DPAD_UP);
					mY = 0;
				} 
			}
		});
		mController.addStatusListener(new IStatusListener() {
			@Override
			public void disconnected(DisconnectEvent disconnectEvent) {
				// Any running repeat is stopped on both connect and disconnect.
				cancelDelay();
				onDeviceDetatch();
				isDeviceConn = false;
			}
			@Override
			public void batteryUpdate(BatteryEvent batteryEvent) {}
			@Override
			public void connected(ControllerEvent controllerEvent) {
				cancelDelay();
				onDeviceAttach();
				isDeviceConn = true;
			}
		});
		// If the state machine starts hidden, connecting begins at once; failures are only
		// printed.
		State state = mStateManager.getCurrentState();
		// state type 0: hidden
		if (state.getStateType() == 0) {
			try {
				((HiddenState) state).startConnectionProcess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example with the default 500 ms: ticks at 500, 1000 and 1500 ms each repeat the key down.
	 * The third tick makes mDelayTimes 3, which exceeds 2, so a single long press follows at 1500
	 * ms.
	 */
	private void delayKeyDown(final int direction){
		cancelDelay();
		mDelayTimes = 0;
		isLongSend = false;
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				mDelayTimes++;
				onKeyDown(direction);		
				if(mDelayTimes > 2 && !isLongSend){
					onKeyLongPress(direction);
					isLongSend = true;	
				}
			}
		}, mKeyDownDelay, mKeyDownDelay);
	}

	/**
	 * Does nothing when no timer is running.
	 */
	private void cancelDelay(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	private static void startReconnect(){
		if (mInstance != null) {
			// An earlier poll is cancelled, so only one runs at a time.
			if (reConnectTimer != null) {
				reConnectTimer.cancel();
			}
			reConnectTimer = new Timer();
			reConnectTimer.schedule(new TimerTask() {
				public void run() {
					// The timer cancels itself once the instance is gone or the device reports
					// connected.
					if(mInstance != null && !isDeviceConn && mInstance.mStateManager != null){
						final State state = mInstance.mStateManager.getCurrentState();
						// Polls every 3 s. A processing dialog is advanced once per stateGone
						// cycle, a user choice picks the first Ixrilia JS entry, and any other
						// state rebuilds the controller through initData.
						int stateType = state.getStateType();
						// state type 2: processing dialog, 1: user choice
						if(mCallback != null && stateType == 2 && !mInstance.stateGone){
							((Activity) mCallback).runOnUiThread(new Runnable() {
								public void run() {
									if (mCallback != null && state != null) {
										mInstance.processing((ProcessingDialogState) state);
									}
								}
							});
						}else if(stateType == 1){
							boolean selected = false;
							if (state != null) {
								String[] choices = ((UserChoiceState) state).getChoiceList();
								for (int i = 0; i < choices.length; i++) {
									if (choices[i].toLowerCase(Locale.US).startsWith("ixrilia js")) {
										((UserChoiceState) state).select(i);
										selected = true;
										break;
									}
								}
							}
							if(!selected){
								mInstance.stateGone = false;
								mInstance.initData();
							}
						}else{
							// Clearing stateGone lets a later processing dialog be advanced again.
							if(stateType == 2){
								mInstance.stateGone = false;
							}
							mInstance.initData();
						}
					}else{
						reConnectTimer.cancel();
					}
				}
			}, 3000,3000);
		}
	}

	// false if the stored connector points to another device than the paired Ixrilia
	private static boolean checkAddress(IStreamConnector streamConnector) {
		// A null connector, no matching bonded device or an IOException each leave the result
		// true.
		boolean valid = true;
		if (streamConnector != null) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
			boolean isExist = false;
			String address = "";
			for (BluetoothDevice device : devices) {
				// String.valueOf turns a null device name into text so the prefix check still
				// runs; if several devices match, the last one's address wins.
				if (String.valueOf(device.getName()).toLowerCase(Locale.US).startsWith("ixrilia js")) {
					isExist = true;
					address = device.getAddress().toLowerCase(Locale.US).replaceAll(":", "");
				}
			}
			if (isExist && !address.isEmpty()) {
				try {
					String add = streamConnector.getUri();
					// The stored URI's characters from index 8 up to 20, a 12-character slice, are
					// compared with the address stripped of colons, for example 00:11:22:33:44:55
					// becoming 001122334455.
					if (!add.isEmpty() && add.length() > 20) {
						add = add.substring(8, 20);
						if (!address.equals(add)) {
							valid = false;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return valid;
				}
			}
		}
		return valid;
	}

	StateManager mStateManager;

	/**
	 * When processing finishes, next is called once; stateGone blocks repeats until the poll
	 * clears it.
	 */
	final void processing(final ProcessingDialogState pds) {
		pds.setProcessingDialogStateListener(new IProcessingDialogStateListener() {
			// Handler() binds to the looper of the calling thread, here the UI thread, because the
			// poll calls processing through runOnUiThread.
			final Handler msgHandler = new Handler();
			public void messageUpdated(ProcessingDialogState ProcessingState, final String msg) {
				msgHandler.post(new Runnable() {
					public void run() {}
				});
			}
			public void processingDone(ProcessingDialogState ProcessingState) {
				msgHandler.post(new Runnable() {
					public void run() {
						if (!stateGone) {
							try {
								pds.next();
							} catch (Exception e) {
								e.printStackTrace();
							}
							stateGone = true;
						}
					}
				});
			}
		});
	}
	/**
	 * True after the dialog has been advanced; while it is set, the poll skips processing dialogs.
	 */
	boolean stateGone = false;

	/**
	 * Each notifier hops to the UI thread and checks the callback again there, since it may have
	 * been cleared in between. It delivers only when the callback's activity is the top activity.
	 */
	private void onKeyDown(final int keyCode) {
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCallback != null && isTopActivity(activity))
						mCallback.onZKeyDown(keyCode);
				}
			});
		}
	}
	private void onDeviceDetatch() {
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCallback != null && isTopActivity(activity))
						mCallback.onDeviceDetatch();
				}
			});
		}
		startReconnect();
	}
	private void onDeviceAttach() {
		// Called before any notification, even when no callback is set.
		ZBlueToothEvent.setEnable(false);
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCallback != null && isTopActivity(activity))
						mCallback.onDeviceAttach();
				}
			});
		}
	}

	private void onKeyUp(final int keyCode) {
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCallback != null && isTopActivity(activity))
						mCallback.onZKeyUp(keyCode);
				}
			});
		}
	}
	private void onKeyLongPress(final int keyCode) {
		if (mCallback != null) {
			final Activity activity = (Activity) mCallback;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCallback != null && isTopActivity(activity))
						mCallback.onZKeyLongPress(keyCode);
				}
			});
		}
	}
	/**
	 * Checks whether the class name of the top activity in the first running task contains the
	 * given activity's class name.
	 */
	private boolean isTopActivity(Activity activity) {   
	    ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);   
	    ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;   
	    return cn.getClassName().contains(activity.getClass().getName());
	} 
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * The callback is cleared first so that pending UI-thread notifiers drop their events. A
	 * running reconnect poll cancels itself on its next tick because mInstance is then null.
	 */
	public static void disconnect() {
		if (mInstance != null && mInstance.mController != null) {
			mCallback = null;
			try {
				mInstance.mController.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInstance.mController = null;
			mInstance = null;
		}
	}

	/**
	 * Reflects the most recent connected or disconnected status event.
	 */
	public static boolean isDeviceConn(){
		return isDeviceConn;
	}
}
