package com.ixrilia.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Wraps the default Bluetooth adapter and runs at most one connection at a time. Connection
 * events, received bytes and failures all reach the single BTListener.
 */
public class BTHelper {

	public interface BTListener{
		public void OnConnected();
		public void OnData(byte[] data,int len);
		public void OnClose();
		public void OnError(String what,Exception e);
	}
	
	//*1. build bluetooth communication helper object
	// */
    protected BluetoothAdapter mBluetoothAdapter;
    protected BTHelper() {
	}
    protected BTListener listener;
    public void SetBTListener(BTListener l){
    	synchronized (this) {
    		listener = l;
		}
    }
    // listener is the object which implements the BTListener interface, used for bluetooth event: <br>
    // Connected, Recive Data, Unexcepted connection closed, and all exceptions will throws here(fatal/non-fatal)
    public static BTHelper Create(BTListener l){
    	BTHelper bt = new BTHelper();
    	// If there is no adapter, l gets OnError and Create returns null, so callers must check
    	// for null.
    	bt.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(bt.mBluetoothAdapter != null){
    		bt.listener = l;
    	}else{
    		l.OnError("Device Not Support BlueTooth", new Exception("BuleTooth Not Support"));
    		bt = null;
    	}
    	return bt;
    }
    //a boolean value indicates is the object is listening for incoming data
    protected boolean bListening = false;
    public boolean isListening(){
    	synchronized (this) {
			return bListening;
		}
    }
    protected boolean bAlive = false;
    public boolean isAlive(){
    	synchronized (this) {
			return bAlive;
		}
    }
    //*2. check current status of bluetooth, and enable bluetooth if need
    // */
    public boolean isEnabled(){
    	return mBluetoothAdapter.isEnabled();
    }
    public void Enable(){
    	mBluetoothAdapter.enable();
    }
    public void Disable(){
    	mBluetoothAdapter.disable();
    }

    //*3. close valid bluetooth connection only
    //*/
    public void Close() {		
    	synchronized (this) {
    		try {
				socket.close();
			} catch (Exception e) {
				listener.OnError("close() of connect  socket failed", e);
			}
    		bAlive = false;
		}
	}
    //*4. retrieve all paired/bonded bluetooth devices
    //*/
	public String[] GetPairedDevices() {
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

    	// The array has one slot per bonded device. Each entry has the form name===address, which
    	// is the form Connect2 splits.
    	int str_count = pairedDevices.size();
    	
    	String[] strlst = new String[str_count];
    	int i = 0;
    	for(BluetoothDevice device: pairedDevices){
    		strlst[i] = device.getName() + "===" + device.getAddress();
    		i++;
    	}
		return strlst;
	}
	//*5. connect to device
	//*/
    protected Method createRfcommSocket;
    protected BluetoothSocket socket;
    public void Connect2(String devicestr, String uuid){
    	synchronized (this) {
        	// bAlive is claimed inside the lock, before any work starts. A second Connect2 call
        	// made while one is pending or connected returns here.
        	if(bListening || bAlive){
        		return;
        	}else
        		bAlive = true;
		}
    	String[] slist = devicestr.split("===");
    	// The description must split into exactly two parts, so a name that itself contains === is
    	// rejected.
    	if(slist.length != 2){
    		listener.OnError("Connect2() Wrong Device description", new Exception("Wrong Device description"));
    		bAlive = false;
    		return;
    	}
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    	for(BluetoothDevice device: pairedDevices){
    		if(String.valueOf(device.getName()).compareTo(slist[0]) == 0 &&
    				device.getAddress().compareTo(slist[1]) == 0){
		    	try {
					createRfcommSocket = device.getClass().getMethod("createRfcommSocket", int.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
    			Connect(device,uuid);
    			return;
    		}
    	}
		synchronized (this) {
	    	listener.OnError("Connect2() no device found: name = " + slist[0] + ", mac = " + slist[1], new Exception("Wrong Device description"));
	    	bAlive = false;
		}
    }
    protected void Connect(final BluetoothDevice device,final String uuid){
    	// Each round of the worker waits one second, then makes up to three attempts on RFCOMM
    	// channel 1 while bAlive holds. It loops again until Close clears bAlive.
    	thread = new Thread(new Runnable() {
			public void run() {
				while(true){
					Log.d("BTHelper","Waitting for device connect");
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						synchronized (BTHelper.this) {
							listener.OnError("Thread.sleep Failed!!", e);
							continue;
						}
					}
					for(int i = 0;i < 3 && isAlive();i++){
						try {				
							synchronized (BTHelper.this) {
								// the socket of the attempt before is closed before a new one
								// takes its place
								if(socket != null)
									socket.close();
								socket = (BluetoothSocket)	createRfcommSocket.invoke(device, 1);
							}
							
							socket.connect();

							InputStream in = socket.getInputStream();
							byte[] buff = new byte[1024];
							int len;
							// The read blocks until data arrives. Closing the socket makes it
							// throw, which ends this attempt.
							try {
								while(true){
									len = in.read(buff);
									// OnConnected fires on the first return from read, not when
									// connect() succeeds.
									if(bListening == false){
										bListening = true;
										listener.OnConnected();
									}
									if(len > 0)
										synchronized (BTHelper.this) {
											// buff is reused by every read, so the listener must
											// copy the bytes it needs before returning.
											listener.OnData(buff,len);
										}
								}							
							} catch (Exception e) {
								// a read failure ends this attempt; the next one reconnects unless Close came first
							}
						} catch (Exception e) {
							// A failure to create or connect the socket skips the remaining
							// attempts of this round.
							listener.OnError("BT Commucation Failed!", e);
							e.printStackTrace();
							break;
						}					
					}
					synchronized (BTHelper.this) {
						// OnClose fires only for a connection that had started listening.
						if(bListening){
							bListening = false;
							listener.OnClose();
						}
						if(bAlive == false)
							return;
					}
				}
			}
		});
    	thread.start();
    }
    protected Thread thread;

}
