/*
 * Exercises ZKeyEvent's Bluetooth joystick path against the RfcommDevice shadow, whose socket the
 * tests write packets into with feed. pairJoystick resets the handler's static state, bonds one
 * joystick and launches a recording activity. getInstance followed by setCallback starts the
 * reconnect ticks that find the bond and open the socket, and the first packet read leads to the
 * attach. The tests then check the stored connector, the keys made from packets and the connector
 * check done at getInstance, and disconnect closes the link after each test.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.feed;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.google.vrtoolkit.cardboard.plugins.unity.Phone.NotingActivity;
import com.google.vrtoolkit.cardboard.plugins.unity.Phone.RfcommDevice;
import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.BluetoothStreamConnector;
import com.ixrilia.zc.IStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevice.class)
public class ZKeyEventTest {
  private NotingActivity activity;

  @Before
  public void pairJoystick() {
    ZKeyEvent.setEnable(true);
    // The connection flag is static, so it is cleared directly to keep an earlier test's
    // connection from carrying over.
    ZKeyEvent.isDeviceConn = false;
    ZKeyEvent.setKeyDownDelay(50);
    // Cleared so that attach waits for the socket this test opens, not one left by an earlier
    // test.
    RfcommDevice.socket = null;
    Phone.bond("Ixrilia JS1", "00:11:22:AA:BB:CC");
    activity = Phone.launch();
  }

  @After
  public void disconnect() {
    ZKeyEvent.disconnect();
  }

  /** The reconnect ticks pick the paired joystick; its first packet attaches it. */
  private void attach() throws Exception {
    ZKeyEvent.getInstance(activity);
    ZKeyEvent.setCallback(activity);
    until(() -> RfcommDevice.socket != null);
    // The same five-byte packet that IxriliaTest reads as a voltage report; it is the first data
    // on the link, and the test waits for the attach after it.
    feed(5, 0xA1, 0x11, 0x0C, 0x1C);
    until(() -> activity.calls.contains("attach"));
  }

  @Test
  public void picksConnectsAndRemembersTheJoystickThenDisconnects() throws Exception {
    ZKeyEvent.getInstance(activity);
    ZKeyEvent.setCallback(activity);
    Timer first = ZKeyEvent.reConnectTimer;
    attach();
    // the second setCallback's poll has ended the first one
    assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
      public void run() {}
    }, 0));
    assertTrue(ZKeyEvent.isDeviceConn());
    IStorage storage = AndroidApplicationStorage.getStorage(activity);
    // The remembered URI comes from the bonded address 00:11:22:AA:BB:CC with the colons dropped
    // and the letters lower-cased, then channel 1.
    assertEquals("btspp://001122aabbcc:1", storage.getLastStreamConnector(1).getUri());
    BluetoothSocket socket = RfcommDevice.socket;
    assertTrue(socket.isConnected());
    ZKeyEvent.disconnect();
    assertFalse(socket.isConnected());
  }

  @Test
  public void buttonsAndStickBecomeKeys() throws Exception {
    attach();
    feed(9, 0xA1, 7, 1, -2, -2, -2, -2, -2);
    until(() -> activity.calls.contains("down 103"));
    feed(9, 0xA1, 7, -2, -2, -2, -2, -2, -2);
    until(() -> activity.calls.contains("up 103"));
    feed(6, 0xA1, 8, 0, 127, 0);
    until(() -> activity.calls.contains("long 22"));
    feed(6, 0xA1, 8, 0, 99, 0);
    until(() -> activity.calls.contains("up 22"));
    // Pins that one stick packet at 127 gives four downs before a single long press, and a later
    // packet at 99 gives the up.
    assertEquals(Arrays.asList("attach", "down 103", "up 103", "down 22", "down 22", "down 22", "down 22",
        "long 22"), activity.calls.subList(0, 8));
    assertEquals("up 22", activity.calls.get(activity.calls.size() - 1));
    assertEquals(1, Collections.frequency(activity.calls, "long 22"));
    assertTrue(Phone.unity().contains("quit"));
  }

  @Test
  public void storedConnectorOfAnotherDeviceIsDroppedAndThePairedOneConnectsAtOnce() {
    IStorage storage = AndroidApplicationStorage.getStorage(activity);
    // A stored connector for an address that is not bonded is removed at getInstance and the state
    // type is 1; with the bonded address stored, the state type is 2.
    storage.setLastStreamConnector(1, new BluetoothStreamConnector("btspp://aabbccddeeff:1"));
    ZKeyEvent.getInstance(activity);
    assertNull(storage.getLastStreamConnector(1));
    assertEquals(1, ZKeyEvent.mInstance.mStateManager.getCurrentState().getStateType());

    ZKeyEvent.disconnect();
    storage.setLastStreamConnector(1, new BluetoothStreamConnector("btspp://001122aabbcc:1"));
    ZKeyEvent.getInstance(activity);
    assertEquals(2, ZKeyEvent.mInstance.mStateManager.getCurrentState().getStateType());
  }
}
