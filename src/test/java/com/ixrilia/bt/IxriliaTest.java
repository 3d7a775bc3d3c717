/*
 * Tests the Ixrilia joystick library directly, with the test class as the listener that turns each
 * callback into a string in heard. One test pairs and connects through the RfcommDevice shadow and
 * follows the link through attach, a key, close and detach. Another feeds packets straight to
 * OnData to check parsing without a socket. A third checks the text passed to OnError for each
 * refused connect or close.
 */
package com.ixrilia.bt;

import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.bond;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.feed;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.packet;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.google.vrtoolkit.cardboard.plugins.unity.Phone.RfcommDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommDevice.class)
public class IxriliaTest implements Ixrilia.IxriliaListener {
  /**
   * Callbacks write here from whichever thread reads the link while the test thread checks the
   * list, so it is synchronized.
   */
  private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

  public void OnDeviceAttached() { heard.add("attached"); }
  public void OnKeyDown(char key) { heard.add("down " + key); }
  public void OnKeyUp(char key) { heard.add("up " + key); }
  public void OnJoy(int x, int y) { heard.add("joy " + x + " " + y); }
  public void OnVoltage(short voltage) { heard.add("voltage " + voltage); }
  public void OnDeviceDetatched() { heard.add("detached"); }
  public boolean OnError(String title, String error) {
    heard.add(title + ": " + error);
    return false;
  }

  /**
   * Passes a built packet to OnData with its full length, so parsing runs on the test thread with
   * no socket.
   */
  private static void data(Ixrilia ixrilia, int... values) {
    byte[] bytes = packet(values);
    ixrilia.OnData(bytes, bytes.length);
  }

  @Test
  public void connectsToThePairedJoystickAndHearsIt() throws Exception {
    RfcommDevice.socket = null;
    bond("Mojing", "00:11:22:33:44:55");
    bond("Ixrilia JS1", "00:11:22:AA:BB:CC");
    Ixrilia ixrilia = Ixrilia.Create(this);
    ixrilia.DisableBT();
    assertFalse(ixrilia.IsBTEnabled());
    ixrilia.EnableBT();
    assertTrue(ixrilia.IsBTEnabled());
    String[] paired = ixrilia.GetPairedZeemotes();
    // Only the joystick's bond is listed, in name===address form; the Mojing bond is left out.
    assertArrayEquals(new String[] { "Ixrilia JS1===00:11:22:AA:BB:CC" }, paired);

    ixrilia.Connect2(paired[0]);
    until(() -> RfcommDevice.socket != null);
    feed(9, 0xA1, 7, 0, -2, -2, -2, -2, -2);
    until(() -> heard.contains("down A"));
    assertEquals(Arrays.asList("attached", "down A"), heard);
    assertTrue(ixrilia.IsListening());
    ixrilia.Close();
    assertFalse(ixrilia.IsAlive());
    BluetoothSocket socket = RfcommDevice.socket;
    assertFalse(socket.isConnected());
    // once the thread that last wrote has ended, the read fails as a closed socket's read does
    Thread writer = new Thread(() -> {
      try {
        feed(9, 0xA1, 7, 0, -2, -2, -2, -2, -2);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    writer.start();
    writer.join();
    until(() -> heard.contains("detached"));
    // The detach opened no new socket: the shadow still holds the one this test connected.
    assertSame(socket, RfcommDevice.socket);
  }

  @Test
  public void packetsGiveBatteryStickAndButtonEdges() {
    Ixrilia ixrilia = Ixrilia.Create(this);
    // Trace: this packet gives voltage 3100 and the next gives joy -128 127; the button list 0,3
    // presses A and D, the next list holding only 3 releases A, and -2 slots press nothing; the
    // 0xA2 packet and the one counted 1 produce no callback.
    data(ixrilia, 5, 0xA1, 0x11, 0x0C, 0x1C);
    data(ixrilia, 6, 0xA1, 8, 0, -128, 127);
    data(ixrilia, 9, 0xA1, 7, 0, 3, -2, -2, -2, -2);
    data(ixrilia, 9, 0xA1, 7, 3, -2, -2, -2, -2, -2);
    data(ixrilia, 9, 0xA2, 7, 1, -2, -2, -2, -2, -2);
    data(ixrilia, 1, 0xA1, 7, 1, -2, -2, -2, -2, -2);
    assertEquals(Arrays.asList("voltage 3100", "joy -128 127", "down A", "down D", "up A"), heard);
  }

  @Test
  public void connectRefusesOtherDevicesAndErrorsAreMappedAndLeaveTheLinkFree() throws Exception {
    RfcommDevice.socket = null;
    bond(null, "00:11:22:33:44:77");
    bond("Ixrilia JS1", "00:11:22:AA:BB:CC");
    // Four refusals in order: a non-joystick description, a description with no address, an
    // address that is not bonded, and closing an instance that never connected; each reaches
    // OnError with the title and text asserted below.
    Ixrilia.Create(this).Connect2("Mojing===00:11:22:33:44:55");
    Ixrilia ixrilia = Ixrilia.Create(this);
    ixrilia.Connect2("Ixrilia JS1");
    ixrilia.Connect2("Ixrilia JS1===00:00:00:00:00:07");
    Ixrilia.Create(this).Close();
    assertEquals(Arrays.asList("Connect2 Failed!: Ixrilia Library Only accept Ixrilia JS1 Joystick",
        "connect: Wrong Device description", "pair: No Paired device found",
        "close: Close Ixrilia Failed"), heard);
    assertFalse(ixrilia.IsAlive());
    // After all the refusals, the same instance still connects to the bonded address and opens a
    // socket.
    ixrilia.Connect2("Ixrilia JS1===00:11:22:AA:BB:CC");
    until(() -> RfcommDevice.socket != null);
  }
}
