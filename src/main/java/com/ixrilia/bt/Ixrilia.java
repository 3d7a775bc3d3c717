/*
 * Ixrilia turns the raw Bluetooth events and byte packets from BTHelper into joystick events for
 * an IxriliaListener. Create builds the object and a BTHelper with the object as its listener,
 * then Set wires both ends. Connecting and closing go straight to the helper. The BTHelper worker
 * thread calls OnConnected, OnData and OnClose, so the listener's attached, key, joystick, voltage
 * and detached callbacks all run on that background thread. OnData keeps the last button packet in
 * oldKeyDown so that it can report key changes rather than key states.
 */
package com.ixrilia.bt;

import android.util.Log;

import java.util.ArrayList;

public class Ixrilia implements BTHelper.BTListener {
	//*1. build ixrilia helper object
	// */
    protected Ixrilia() {
		// Starting with all four buttons released means the first button packet reports OnKeyDown
		// for every button it marks as pressed.
		oldKeyDown = new ixrilia_buttons();
	}
	protected BTHelper helper;
	protected IxriliaListener zeemotelistener;
	protected void Set(BTHelper bh,IxriliaListener zl){
		helper = bh;
		// Registering here replaces the listener that BTHelper.Create stored, and it goes through
		// the helper's synchronized setter.
		helper.SetBTListener(this);
		zeemotelistener = zl;
	}
	public static Ixrilia Create(IxriliaListener zl){
		Ixrilia z = new Ixrilia();
		BTHelper h = BTHelper.Create(z);
		// When no adapter exists, BTHelper.Create has already sent "Device Not Support BlueTooth"
		// to z.OnError. That text matches no branch in OnError, so zl hears of it only through the
		// call below.
		if(h == null){
			zl.OnError("BlueTooth Init", "Device not support bluetooth!");
			z = null;
		}else{
			z.Set(h,zl);
		}
		return z;
	}

    public static interface IxriliaListener {

    	/*
    	 * on data interrupt handlers
    	 * */
        public void OnDeviceAttached();
        public void OnKeyDown(char key);
        public void OnKeyUp(char key);
        public void OnJoy(int x, int y);
        public void OnVoltage(short voltage);
        public void OnDeviceDetatched();

        /*
         * on exception handler
         * */
        public boolean OnError(String title,String error);
    }
    //*2. retrieve all paired zeemotes
    //*/
	public String[] GetPairedZeemotes() {
    	// Entries have the form name===address, so the prefix test below matches on the device
    	// name.
    	String[] strlst = helper.GetPairedDevices();
    	ArrayList<String> rel = new ArrayList<String>();
    	for(String s: strlst)
    		if(s.startsWith("Ixrilia JS1"))
    			rel.add(s);
    	
		return rel.toArray(new String[rel.size()]);
	}
    public boolean IsListening(){
    	return helper.isListening();
    }
    public boolean IsAlive(){
    	return helper.isAlive();
    }

	//*4. connect to ixrilia
	//*/
    public void Connect2(String devicestr){
    	// The same prefix rule as GetPairedZeemotes, so any entry it returned is accepted here.
    	if(devicestr.startsWith("Ixrilia JS1"))
    		helper.Connect2(devicestr,"00001101-0000-1000-8000-00805F9B34FB");
    	else
    		zeemotelistener.OnError("Connect2 Failed!","Ixrilia Library Only accept Ixrilia JS1 Joystick");
    }
    //*4.5 check current status of bluetooth, and enable bluetooth if need
    //*/
    public boolean IsBTEnabled(){
    	return helper.isEnabled();
    }
    public void EnableBT(){
    	helper.Enable();
    }
    public void DisableBT(){
    	helper.Disable();
    }
    //*5. close valid ixrilia connection only
    //*/
	public void Close(){
    	helper.Close();
    }
    
    //*6. process exceptions
	public void OnError(String what, Exception e) {
		// Each BTHelper message is mapped to a short title and text. A stack trace is printed only
		// when the listener returns true, and messages that match no branch are dropped.
		if(what.compareTo("close() of connect  socket failed") == 0){
			if(zeemotelistener.OnError("close", "Close Ixrilia Failed"))
				e.printStackTrace();
		}else if(what.compareTo("Connect2() Wrong Device description") == 0){
			if(zeemotelistener.OnError("connect", "Wrong Device description"))
				e.printStackTrace();
		}else if(what.contains("Connect2() no device found: name = ")){
			// contains is used because this message ends with the name and address that were
			// looked up. This branch prints no stack trace.
			zeemotelistener.OnError("pair", "No Paired device found");
		}else if(what.compareTo("BT connect Failed!!") == 0){
			if(zeemotelistener.OnError("connect", "Device not ready"))
				e.printStackTrace();
		}else if(what.compareTo("BT Commucation Failed!") == 0){
			if(zeemotelistener.OnError("com", "BT Commucation Failed!"))
				e.printStackTrace();
		}else if(what.compareTo("disconnected") == 0){
			if(zeemotelistener.OnError("disconnect", "disconnected with exception"))
					e.printStackTrace();			
		}
	}
	
    //*7. bluetooth event handlers
    //*/
	@Override
	public void OnConnected() {
		zeemotelistener.OnDeviceAttached();
	}
    
    protected class ixrilia_header {
        public int length;
        public int magic;
        public int type;
        
        public ixrilia_header(byte[] data) {
            // The three header bytes are read as signed Java bytes.
            this.length = data[0];
            this.magic = data[1];
            type = data[2];
        }
    };

    protected final static int IXRILIA_BATTERY = 0x11;
    protected final static int IXRILIA_BUTTONS = 0x07;
    protected final static int IXRILIA_CLASS = 0x0584;
    protected final static int IXRILIA_STICK = 0x08;
    protected ixrilia_buttons oldKeyDown;
    protected final static int IXRILIA_BUTTON_NONE = -2;

    protected class ixrilia_buttons {
        public int A;
        public int B;
        public int C;
        public int D;

        public ixrilia_buttons(){
            A = 0;
            B = 0;
            C = 0;
            D = 0;
        }
        
        public ixrilia_buttons(byte[] data,int offset) {
            int[] zk = new int[6];
			// Each of the six bytes may name one button, with 0 to 3 meaning A to D. Other values
			// are skipped, and a repeated value just sets the same flag again.
			for(int i = 0;i < 6;i++)
            	zk[i] = data[offset + i];

            for(int i = 0;i < 6;i++){
            	switch(zk[i]){
	            	case 0:
	            		A = 1;
	            		break;
	            	case 1:
	            		B = 1;
	            		break;
	            	case 2:
	            		C = 1;
	            		break;
	            	case 3:
	            		D = 1;
	            		break;
	        	}
            }
        }
    };

    protected class ixrilia_axis {
        public int unknown;
        public int x;
        public int y;
        
        public ixrilia_axis(byte[] data,int offset) {
            unknown = data[offset];
            // The axes are signed bytes, so x and y range from -128 to 127.
            x = data[offset + 1];
            y = data[offset + 2];
        }
    };
    
	//*7.0 raw data handler
    @Override
    public void OnData(byte[] data, int len) {
        // we only care about the fixed form packets
    	Log.d("Ixrilia","OnData");
    	Log.i("Ixrilia", "0=>" + data[0] + ", 1=>" + data[1] + ", 2=>" +data[2] + ", len=>" + len);
		ixrilia_header header = new ixrilia_header(data);

        // Packets without the expected magic byte, or with a length below 2, are ignored, and
        // oldKeyDown is left unchanged.
        if (header.magic != -95) return;
        if (header.length < 2) return;
		ixrilia_buttons buttons;
		ixrilia_axis joy;
		
        switch (header.type) {
            case IXRILIA_BATTERY:
                {
                    // data[3] is the high byte and data[4] the low byte. The mask 0xff stops the
                    // low byte from sign-extending. Example: 0x01 and (byte)0xF4 give 256 | 244 =
                    // 500.
                    short voltage = (short)(((data[3] << 8) & 0xffff) | (data[4]&0xff));
                 	zeemotelistener.OnVoltage(voltage);
                }
                break;
            case IXRILIA_STICK:
                {
                	joy = new ixrilia_axis(data,3);
                    zeemotelistener.OnJoy(joy.x, joy.y);
                }
                break;
            case IXRILIA_BUTTONS:
                {
					buttons = new ixrilia_buttons(data,3);
                	// Press events for newly pressed buttons are sent first, then release events
                	// for buttons that are no longer set, both in the order A to D.
                	if(oldKeyDown.A == 0 && buttons.A != 0){
                		zeemotelistener.OnKeyDown('A');
                	}
                	if(oldKeyDown.B == 0 && buttons.B != 0){
                		zeemotelistener.OnKeyDown('B');
                	}
                	if(oldKeyDown.C == 0 && buttons.C != 0){
                		zeemotelistener.OnKeyDown('C');
                	}
                	if(oldKeyDown.D == 0 && buttons.D != 0){
                		zeemotelistener.OnKeyDown('D');
                	}
                	if(oldKeyDown.A != 0 && buttons.A == 0){
                		zeemotelistener.OnKeyUp('A');
                	}
                	if(oldKeyDown.B != 0 && buttons.B == 0){
                		zeemotelistener.OnKeyUp('B');
                	}
                	if(oldKeyDown.C != 0 && buttons.C == 0){
                		zeemotelistener.OnKeyUp('C');
                	}
                	if(oldKeyDown.D != 0 && buttons.D == 0){
                		zeemotelistener.OnKeyUp('D');
                	}
                	// The new packet becomes the baseline, so a button held across packets is
                	// reported only once.
                	oldKeyDown = buttons;
                }
        }
    }

	@Override
	public void OnClose() {
		// BTHelper calls this only after OnConnected has been sent for the same connection.
		zeemotelistener.OnDeviceDetatched();
	}
}
