/*
 * Hosts a Unity player inside a Cardboard VR activity and passes events both ways. onCreate builds
 * the player and the Cardboard view and sets the static sActivity that the static entry points
 * use. Lifecycle, key, touch and motion events go to the player. Cardboard insertion, removal and
 * trigger events go back to Unity through UnitySendMessage once initFromUnity has supplied an
 * object name. It also looks for a paired Bluetooth gamepad by name and follows its bond state
 * with a receiver. Shoulder buttons, BACK and joystick positions are turned into named button
 * messages for a Unity manager object, and getFrameParams packs head and eye matrices into one
 * shared array.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.takephoto.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Set;

public class UnityCardboardActivity extends CardboardActivity implements ZKeyCallback {

  static {
    // Runs once when the class is initialised; if the library can't be found, class initialisation
    // fails with UnsatisfiedLinkError.
    System.loadLibrary("RenderingPlugin");
  }
  public static void TakePhoto(Activity root,String type,String path)
  {
	  System.out.println("-----------------Java TakePhoto");
	  // Opens WebViewActivity from the given activity and passes type and path as string extras;
	  // because root is an Activity, startActivity needs no new-task flag.
	  Intent intent = new Intent(root,WebViewActivity.class);
	  intent.putExtra("type", type);
	  intent.putExtra("path", path);
	  root.startActivity(intent);
	  System.out.println("-----------------Java TakePhoto--end");

  }
  /**
   * Reads this app's versionName through PackageManager. It needs sActivity, so onCreate must have
   * run first. "0.0" is returned only if the lookup throws NameNotFoundException.
   */
  public static String GetApkVersion()
  {
	  String version = "0.0";
	  PackageManager pm = sActivity.getApplicationContext().getPackageManager();  
      try {
    	  PackageInfo pi = pm.getPackageInfo(sActivity.getApplicationContext().getPackageName(), 0);
    	  version = pi.versionName;
    	} catch (NameNotFoundException e) {
    	System.out.println("met some error when get application info");
    	 }
      System.out.println("-----------------ApkVersion:" + version);
      return version;
  }
  
  /**
   * Uses the same lookup as GetApkVersion but returns packageName; the "0.0" default survives only
   * when the lookup throws.
   */
  public static String GetApkPackageName()
  {
	  String packageName = "0.0";
	  PackageManager pm = sActivity.getApplicationContext().getPackageManager();  
    try {
  	  PackageInfo pi = pm.getPackageInfo(sActivity.getApplicationContext().getPackageName(), 0);
  	packageName = pi.packageName;
  	  
  	} catch (NameNotFoundException e) {
  	System.out.println("met some error when get application info");
  	 }
    System.out.println("-----------------packageName:" + packageName);
    return packageName;
  }
  
  /**
   * Returns null until the first onCreate has run.
   */
  public static UnityCardboardActivity getActivity() {
    return sActivity;
  }

  /**
   * Until this is called, onCardboardTrigger and onRemovedFromCardboard send nothing, and
   * onInsertedIntoCardboard only records that an insertion happened.
   */
  public void initFromUnity(String objectName) {
    mUnityObjectName = objectName;
    // The replay happens only if insertion was deferred and no removal has come since, so Unity is
    // never told about a headset that is already out.
    if (mInitialCardboardInsertedEvent && !mRemovedFromCardboard) {
      // The cardboard inserted event had occurred before Unity was able to set the object name.  Send the event again now that
      // the callback method exists.
      UnityPlayer.UnitySendMessage(mUnityObjectName, "OnInsertedIntoCardboardInternal", "");
    }
  }

  /**
   * Fills mFrameParams with five 4x4 matrices of 16 floats each: head view at offset 0, left eye
   * view at 16, left perspective at 32, right eye view at 48 and right perspective at 64, 80
   * floats in all. The same array is returned on every call and overwritten by the next one, so
   * callers must copy it before calling again.
   */
  public float[] getFrameParams(float nearClip, float farClip) {
    mCardboardView.getCurrentEyeParams(mHeadTransform, mLeftEye, mRightEye, mMonocular);
    mHeadTransform.getHeadView(mFrameParams, 0);
    System.arraycopy(mLeftEye.getEyeView(), 0, mFrameParams, MATRIX_SIZE, MATRIX_SIZE);
    System.arraycopy(mLeftEye.getPerspective(nearClip, farClip), 0, mFrameParams, MATRIX_SIZE * 2, MATRIX_SIZE);
    System.arraycopy(mRightEye.getEyeView(), 0, mFrameParams, MATRIX_SIZE * 3, MATRIX_SIZE);
    System.arraycopy(mRightEye.getPerspective(nearClip, farClip), 0, mFrameParams, MATRIX_SIZE * 4, MATRIX_SIZE);
    return mFrameParams;
  }

  /**
   * Returns the event time, which the caller passes back to injectTouchUp as downTime so the down
   * and up form one gesture.
   */
  public long injectTouchDown(int x, int y) {
    return injectMotionEventInternal(MotionEvent.ACTION_DOWN, x, y,
                                     InputDevice.SOURCE_TOUCHSCREEN, NO_DOWNTIME);
  }

  public void injectTouchUp(int x, int y, long downTime) {
    injectMotionEventInternal(MotionEvent.ACTION_UP, x, y, InputDevice.SOURCE_TOUCHSCREEN, downTime);
  }

  public void injectMouseMove(int x, int y) {
    injectMotionEventInternal(MotionEvent.ACTION_HOVER_MOVE, x, y, InputDevice.SOURCE_MOUSE,
                              NO_DOWNTIME);
  }

  /**
   * When downTime is NO_DOWNTIME, the event's down time equals its own event time, as for a fresh
   * press or a hover. The event is recycled right after injection, so it can't be used after this
   * call.
   */
  private long injectMotionEventInternal(int action, int x, int y, int source, long downTime) {
    long eventTime = SystemClock.uptimeMillis();
    // The last argument of obtain is the meta state; 0 means no modifier keys.
    MotionEvent event = MotionEvent
        .obtain(downTime == NO_DOWNTIME ? eventTime : downTime, eventTime, action, x, y, 0);
    event.setSource(source);
    mUnityPlayer.injectEvent(event);
    event.recycle();
    return eventTime;
  }

  public static void renderUndistortedTexture(int textureType) {
    // Does nothing while no activity has been created.
    if (sActivity != null) {
      sActivity.renderUndistortedTextureInternal(textureType);
    }
  }

  private void renderUndistortedTextureInternal(int textureType) {
    // The UI layer is drawn after the undistorted texture, so it lands on top of it.
    mCardboardView.undistortTexture(textureType);
    mCardboardView.renderUiLayer();
  }

  public void setEnableAlignmentMarker(boolean isEnabled) {
    mCardboardView.setAlignmentMarkerEnabled(isEnabled);
  }

  public void setEnableSettingsButton(boolean isEnabled) {
    mCardboardView.setSettingsButtonEnabled(isEnabled);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both statics are set before anything else so the static helpers work for the rest of
    // onCreate.
    sActivity = this;
    Instance = this;
    // 5 matrices × 16 floats = 80, the layout that getFrameParams writes.
    mFrameParams = new float[NUM_RETURNED_MATRICES * MATRIX_SIZE];
    mHeadTransform = new HeadTransform();
    mMonocular = new Eye(Eye.Type.MONOCULAR);
    mLeftEye = new Eye(Eye.Type.LEFT);
    mRightEye = new Eye(Eye.Type.RIGHT);

    // The Unity player becomes the content view; the Cardboard view is only handed to
    // setCardboardView and is never set as content.
    mUnityPlayer = new UnityPlayer(this);
    setContentView(mUnityPlayer);
    mUnityPlayer.requestFocus();
    mCardboardView = new CardboardView(this);
    mCardboardView
        .setDistortionCorrectionTextureFormat(GLES20.GL_RGB, GLES30.GL_UNSIGNED_SHORT_5_6_5);
    setCardboardView(mCardboardView);
    // The full Bluetooth check runs once here; each onResume repeats only the detection step,
    // through CheckIsBaoFeng.
    getConnect();
    // Fed from dispatchTouchEvent. A confirmed single tap becomes a Cardboard trigger only while
    // mConvertTapIntoTrigger is set; otherwise the tap is left unhandled.
    mTapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent evt) {
          if (mConvertTapIntoTrigger) {
            onCardboardTrigger();
            return true;
          }
          return false;
        }
    });
  }
  
  private BluetoothAdapter mAdapter;
  /**
   * Walks the bonded devices. Each device whose name lacks the prefix gets a CONNECT_FAILED
   * message and the loop goes on. For a matching device, connected input devices are searched by
   * name: if none matches, CONNECT_FAILED is sent and the loop continues; otherwise the receiver
   * is registered, discovery starts, CONNECT_SUCCED is sent and the method returns. No adapter or
   * an empty bonded set sends nothing.
   */
  public void getConnect(){
	    mAdapter = BluetoothAdapter.getDefaultAdapter() ;
	    if(mAdapter != null )
	    {
	    	if(mAdapter.isEnabled()){
	    		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
	    		Iterator<BluetoothDevice> it = devices.iterator();
	    		while(it.hasNext()){
	    			BluetoothDevice device = it.next();
	    			Log.d("test2",String.valueOf(device.getName()));
		    		// String.valueOf turns a null name into the text "null", so startsWith can't
		    		// throw.
		    		if(String.valueOf(device.getName()).startsWith("Mojing"))
		    		{
		    			// Overwritten by every matching bonded device that is examined, including
		    			// ones whose input device isn't found later.
		    			address = device.getAddress();
		    			boolean bconn = false;
		    			// Every input device id is checked, and the search stops at the first name
		    			// match.
		    			int[] temp=InputDevice.getDeviceIds();
		    	    	 for(int i=0;i<temp.length;i++){
		    	    	     InputDevice in=InputDevice.getDevice(temp[i]);
		    	    	     
		    	    	     if (in != null && (in.getName().equals("Broadcom Bluetooth HID") || in.getName().equals("MTK BT HID") || in.getName().startsWith("Mojing")))
		    	    	     {
		    	    	    	 bconn = true;
		    	    	    	 break;
		    	    	     }
		    	    	 }
		    	    	if(!bconn)
		    	    	{
		    	    		//未找到暴风蓝牙手柄
		    	    		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaStatus" , "CONNECT_FAILED");
		    	    		continue;
		    	    	}
		    	    	//找到暴风蓝牙手柄
		    	    	IntentFilter intentFilter = new IntentFilter();
		    	    	 intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		    	         intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		    	         intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		    	         intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		    	         // This is the registration that onDestroy undoes; because the method
		    	         // returns right after it, it happens at most once per call.
		    	         registerReceiver(receiver, intentFilter);
		    	         mAdapter.startDiscovery();
		    	         
		    	         UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaStatus" , "CONNECT_SUCCED");
		    			 return;
		    		}
		    		else{
		    			UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaStatus" , "CONNECT_FAILED");
		    			continue;
		    		}
	    		}

	    	}
	    	else
	    	{
	    		//蓝牙未开启
	    		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaStatus" , "BLUETOOTH_OPEN_FAILED");
	    	}
	    }
  }
  
 /**
  * Compares devices to the saved address, ignoring case. An ACTION_FOUND for it stops discovery,
  * and a bond-state change to BOND_BONDED sends CONNECT_SUCCED. The other bond states and actions
  * are only logged. Before address is set, equalsIgnoreCase(null) is false, so nothing matches.
  */
 private BroadcastReceiver receiver = new BroadcastReceiver() {
       
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("test2", action + "---");
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("test2", device.getAddress() + "---" + address);
                if (device.getAddress().equalsIgnoreCase(address)) {
                     mAdapter.cancelDiscovery();
                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if (device.getAddress().equalsIgnoreCase(address)) {
            		int connectState = device.getBondState();
            		switch (connectState) {
					case BluetoothDevice.BOND_NONE:
						break;
					case BluetoothDevice.BOND_BONDING:
						break;
					case BluetoothDevice.BOND_BONDED:
						UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaStatus" , "CONNECT_SUCCED");
						break;
					default:
						break;
					}
            	}
            }
        }
    };
    
    private String albumid = "";
  	private String resid = "";
  	private String typeid = "";
  	private String title = "";
  	
    public void ReportVV(String protype,String resid) {
      }
      
      public void ReportClick(String pageid) {
      }
      
    public void ReportClickChange(String pageid) {
     }
  	
  	/**
  	 * Set by onRemovedFromCardboard and read by initFromUnity to drop a deferred insertion replay.
  	 */
  	private boolean mRemovedFromCardboard = false;
    @Override
    protected void onDestroy() {
      // The player is quit before the receiver is unregistered and the activity finished.
      mUnityPlayer.quit();
      try {
        unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        // getConnect found no pad, so the receiver was never registered
      }
      finish();
      super.onDestroy();
    }

    @Override
    protected void onPause() {
      super.onPause();
      mUnityPlayer.pause();
    }

    /**
     * Sets bIsBaoFeng2Add only when some bonded device name has the prefix and some input device
     * matches one of the checked names. The result goes to Unity as the string "true" or "false".
     * The flag decides whether onKeyDown and onKeyUp pass keys on to the player.
     */
    protected void CheckIsBaoFeng()
    {
    	String strIsHaveBaoFeng = "false";
    	// Reset first, so a gamepad that has gone away since the last check clears the flag.
    	bIsBaoFeng2Add = false;
    	BluetoothAdapter testAdapter = BluetoothAdapter.getDefaultAdapter() ;
        if(testAdapter != null && testAdapter.isEnabled()){
    		Set<BluetoothDevice> devices = testAdapter.getBondedDevices();
    		Iterator<BluetoothDevice> it = devices.iterator();
    		while(it.hasNext()){
        		if(String.valueOf(it.next().getName()).startsWith("Mojing"))
        		{int[] temp=InputDevice.getDeviceIds();
    	    	 for(int i=0;i<temp.length;i++){
    	    	     InputDevice in=InputDevice.getDevice(temp[i]);
    	    	     if (in != null && (in.getName().equals("Broadcom Bluetooth HID") || in.getName().equals("MTK BT HID") || in.getName().startsWith("Mojing")))
    	    	     {
    	    	    	 strIsHaveBaoFeng = "true";
    	    	    	 bIsBaoFeng2Add = true;
    	    	    	 break;
    	    	     }
    	    	 }				
        		}
    		}
    	}
    	
    	// Sent on every call, with "false" when there is no adapter or it is off.
    	UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","onResume_IsBaoFeng" , strIsHaveBaoFeng);
    }
    
    @Override
    protected void onResume() {
      // After the pause check is redone, bIsFirstKey is reset so the first mapped key after resume
      // checks again.
      mUnityPlayer.resume();
      super.onResume();
      // Detection runs after both the player and the superclass have resumed.
      CheckIsBaoFeng();
      
      bIsFirstKey = true;
    }
    
    /**
     * Quits only the Unity player; the activity itself keeps running.
     */
    public void exitMovie()
    {
    	Log.i("Unity3d", "exitMovie");
    	mUnityPlayer.quit();
    	
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      // ACTION_MULTIPLE events go straight to the player; the others take normal dispatch, which
      // ends in onKeyDown or onKeyUp.
      if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        return mUnityPlayer.injectEvent(event);

      return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// L1, R1 and L2 become press messages through onZKeyDown. Hardware d-pad keys are not
    	// mapped here, so they reach onZKeyDown only through the joystick path.
    	if(keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1 || keyCode == KeyEvent.KEYCODE_BUTTON_L2)
    	{
    		onZKeyDown(keyCode,false);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "BACK");
    	}
    	else if(keyCode == KeyEvent.KEYCODE_HOME)
    	{
    		// HOME calls onPause directly, which pauses the player before any system pause
    		// arrives.
    		onPause();
    	}
    	
    	if(mUnityPlayer != null)
    	{
    		// Once a player exists, the first key down here sets this flag for good; onKeyUp needs
    		// it.
    		bIsHaveKeyDown = true;
    		// When the gamepad was detected, the key is consumed here and never reaches the
    		// player.
    		if(bIsBaoFeng2Add)
    		{
    			return true;
    		}
    		else
    		{
    			return mUnityPlayer.onKeyDown(keyCode, event);
    		}
    	}
        return true; 
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1  || keyCode == KeyEvent.KEYCODE_BUTTON_L2)
    	{
    		onZKeyDown(keyCode,true);
    	}
    	else if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "BACK");
    	}
    	else if(keyCode == KeyEvent.KEYCODE_HOME)
    	{
    		onPause();
    	}
    	
    	// Up events reach the player only after some key down has been seen, so an up with no
    	// earlier down returns true without being forwarded.
    	if(mUnityPlayer != null && bIsHaveKeyDown)
    	{
    		if(bIsBaoFeng2Add)
    		{
    			return true;
    		}
    		else
    		{
    			return mUnityPlayer.onKeyUp(keyCode, event); 
    		}
    	}
        return true; 
    }
    
    /**
     * L1 maps to OK, R1 to BACK and L2 to MENU, and the d-pad keys map to direction names. IsKeyUp
     * picks between IxriliaUpBtn and IxriliaDownBtn. Unknown keys send nothing.
     */
    public void onZKeyDown(int keyCode,boolean IsKeyUp)
    {
    	//检测当前是否为暴风蓝牙手柄。
    	if(bIsFirstKey) { 
    		bIsFirstKey = false;
    		CheckIsBaoFeng();
    	}
    	
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_L1:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "OK");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "OK");
        	}
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "BACK");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "BACK");
        	}
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "MENU");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "MENU");
        	}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "UP_BUTTON");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "UP_BUTTON");
        	}
     		break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "DOWN_BUTTON");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "DOWN_BUTTON");
        	}
     		break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "LEFT_BUTTON");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "LEFT_BUTTON");
        	}
     		break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(!IsKeyUp)
        	{
				UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "RIGHT_BUTTON");
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaUpBtn" , "RIGHT_BUTTON");
        	}
     		break;
		default:
			break;
		}
    }

  /**
   * Keeps one state per device id and creates it on first use. If the event's device can't be
   * looked up, null is returned and nothing is cached, so a later event tries again.
   */
  private InputDeviceState getInputDeviceState(InputEvent event) {
    int deviceId = event.getDeviceId();
    InputDeviceState state = mInputDeviceStates.get(deviceId);
    if (state == null) {
      InputDevice device = event.getDevice();
      if (device == null) {
        return null;
      }
      state = new InputDeviceState(device);
      mInputDeviceStates.put(deviceId, state);
    }
    return state;
  }
  
  
  /**
   * onKey says whether the stick currently holds a direction and onDownKeyCode names it. keyNum
   * counts qualifying events, keyStep (30) is the largest offset that still counts as a press, and
   * averNum (20) is the repeat interval.
   */
  private boolean onKey = false;
  private int onDownKeyCode = 0;
  private int keyNum = 0;
  private int keyStep = 30;
  private int averNum = 20;
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    // Only joystick ACTION_MOVE events with a known device go through the mapping; the axes come
    // back as ints from the device state.
    if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
        && event.getAction() == MotionEvent.ACTION_MOVE) {
      InputDeviceState state = getInputDeviceState(event);
      if (state != null) {
        int[] joystickEvents = state.onJoystickMotion(event);
        
       int x= joystickEvents[0];
       int y=joystickEvents[1];

  			
  		// A key held by the stick gets its up message once both axes move past keyStep (30) from
  		// zero. For example, x=40 and y=-50 releases the held key.
  		if(onKey && onDownKeyCode != 0 && Math.abs(x) > keyStep && Math.abs(y) > keyStep)
    	{
    		onZKeyDown(onDownKeyCode,true);
    		keyNum = 0;
    		onKey = false;
    		onDownKeyCode = 0;
    	}
       // The pair (-128, -128) is handled as the centre: the hold state is cleared and
       // CENTER_POSITION is sent.
       if(x == -128 && y == -128)
       {
    	   keyNum = 0;
   		onKey=false;
   		onDownKeyCode = 0;
   		UnityPlayer.UnitySendMessage("BaoFengIxriliaManager","IxriliaDownBtn" , "CENTER_POSITION");
       }
       else if(x == 0 || (x >=0 && y == -128) || (x >=0 && y > 0 && x*1.0F/y < 1.0F) || (x >=0 && y <= -1 && y != -128 && x*1.0F/y >= -1.0F) )
       {
       	// Past keyStep the branch only clears onKey and sends nothing, so the next event inside
       	// the threshold sends a press again at once.
       	if(x <= keyStep)
    	{
       		keyNum ++;
     			// After the first press, a repeat is sent whenever keyNum reaches a multiple of
     			// averNum: 20, 40 and so on. keyNum is reset only by a release or the centre.
     			if(!onKey || keyNum%averNum == 0)
     			{
     				onZKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,false);
     				onKey=true;
     				onDownKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
     			}

    	}
    	else{
    		onKey=false;
    		 
    	}
       }
       else if(x == -1 || (x <= -1 && y == -128) || (x <= -1 && x != -128 && y > 0 && x*1.0F/y <= -1.0F) || (x <= -1 && x != -128 && y <= -1 && x*1.0F/y < 1.0F))
       {
       	if(x >= -keyStep)
    	{
     		keyNum ++;
     			if(!onKey || keyNum%averNum == 0)
     			{
     				onZKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,false);
     				onKey=true;
     				onDownKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
     			}

    	}
    	else{
    		onKey=false;
    		
    	}
       }
       else if(y == 0 || (y >=0 && x == -128) || (y >=0 && x >0 && x*1.0F/y >= 1.0F) || (y >=0 && x <= -1 && x != -128 && x*1.0F/y < -1.0F))
       {
       	if(y <= keyStep)
    	{
       		keyNum ++;
     			if(!onKey || keyNum%averNum == 0)
     			{
     				onZKeyDown(KeyEvent.KEYCODE_DPAD_UP,false);
     				onKey=true;
     				onDownKeyCode = KeyEvent.KEYCODE_DPAD_UP;
     			}
    	}
    	else{
    		onKey=false;
    		
    	}
       }
       else if(y == -1 || (y <= -1 && x == -128) || (y <= -1 && y != -128 && x > 0 && x*1.0F/y < -1.0F) || (y <= -1 && y != -128 && x <= -1 && x*1.0F/y >= 1.0F))
       {
       	if(y >= -keyStep)
    	{
     		keyNum ++;
     			if(!onKey || keyNum%averNum == 0)
     			{
     				onZKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,false);
     				onKey=true;
     				onDownKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
     			}
    	}
    	else{
    		onKey=false;
    		
    	}
       }
      }
    }
    // Every generic motion event, joystick or not, still reaches the player after the mapping.
    return mUnityPlayer.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Delegate this event to the Cardboard view so it can be snooped on for possible trigger
    // conversion.
    if (!mCardboardView.dispatchTouchEvent(event)) {
      // The tap detector sees only touches that the Cardboard view didn't consume. While
      // conversion is on, those touches never reach the player.
      mTapDetector.onTouchEvent(event);
      if (mConvertTapIntoTrigger) {
        return true;
      }

      return mUnityPlayer.injectEvent(event);
    }
    return true;
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    return mUnityPlayer.injectEvent(event);
  }

  public void setConvertTapIntoTrigger(boolean enabled) {
    mConvertTapIntoTrigger = enabled;
  }

  @Override
  public void onCardboardTrigger() {
    // Triggers that come before initFromUnity are dropped, unlike insertion, which is deferred.
    super.onCardboardTrigger();
    if (mUnityObjectName != null) {
      UnityPlayer.UnitySendMessage(mUnityObjectName, "OnCardboardTriggerInternal", "");
    }
  }

  @Override
  public void onInsertedIntoCardboard(CardboardDeviceParams cardboardDeviceParams) {
    super.onInsertedIntoCardboard(cardboardDeviceParams);

    if (mUnityObjectName == null) {
      // Unity has not yet initialized the object that we need to talk to.  Better remember the fact that the
      // cardboard inserted and tell Unity later when the initialization is done.
      mInitialCardboardInsertedEvent = true;
    } else {
      UnityPlayer.UnitySendMessage(mUnityObjectName, "OnInsertedIntoCardboardInternal", "");
    }
  }

  /**
   * This quits the player and finishes the activity. Android then runs onDestroy, which quits again.
   */
  public void UnityCallQuit(){
	  mUnityPlayer.quit();
	  finish();
  }
  @Override
  public void onRemovedFromCardboard() {
    super.onRemovedFromCardboard();

    // The flag is set even while no object name exists, so a later initFromUnity skips the
    // deferred insertion replay.
    mRemovedFromCardboard = true;
    if (mUnityObjectName != null) {
      UnityPlayer.UnitySendMessage(mUnityObjectName, "OnRemovedFromCardboardInternal", "");
    }
  }
  
  @Override
  public boolean onZKeyDown(int keyCode) {
      switch (keyCode) {
          case KeyEvent.KEYCODE_BUTTON_R1:
        	  mUnityPlayer.quit();
              break;
          default:
              break;
      }
      return false;
  }
  
  @Override
  public boolean onZKeyUp(int keyCode) {
	  return false;
  }
  
  @Override
  public boolean onZKeyLongPress(int keyCode) {
	  return false;
  }
  
  @Override
  public void onDeviceAttach() {
  }
  
  @Override
  public void onDeviceDetatch() {
  }
  
  /**
   * bIsFirstKey is true at creation and again after each resume. bIsHaveKeyDown is set by
   * onKeyDown and is never cleared. bIsBaoFeng2Add is written by CheckIsBaoFeng and stops keys
   * from being passed on.
   */
  private boolean bIsFirstKey = true;
  private boolean bIsHaveKeyDown = false;
  private boolean bIsBaoFeng2Add = false;
  
  private CardboardView mCardboardView;
  private HeadTransform mHeadTransform;
  private Eye mMonocular;
  private Eye mLeftEye;
  private Eye mRightEye;
  private float[] mFrameParams;
  private GestureDetector mTapDetector;
  private boolean mConvertTapIntoTrigger;
  /**
   * Null until onCreate; the null checks in onKeyDown and onKeyUp cover keys that arrive before
   * then.
   */
  private UnityPlayer mUnityPlayer = null;
  private String mUnityObjectName;
  private boolean mInitialCardboardInsertedEvent = false;
  private SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();

  /**
   * Uptime is never negative, so -1 can't clash with a real down time.
   */
  private static final long NO_DOWNTIME = -1;

  private static final int NUM_RETURNED_MATRICES = 5;
  private static final int MATRIX_SIZE = 16;

  /**
   * Holds the latest instance created; the static methods reach the activity through it.
   */
  private static UnityCardboardActivity sActivity;
  public static UnityCardboardActivity Instance;

  private String pagetype = "";
  /**
   * Written by getConnect and compared by the receiver; null until a matching bonded device has
   * been seen.
   */
  private String address= null;
}
