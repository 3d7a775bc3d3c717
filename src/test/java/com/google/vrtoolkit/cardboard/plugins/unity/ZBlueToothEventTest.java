/*
 * Drives the static ZBlueToothEvent handler under Robolectric and checks the calls it makes on a
 * recording activity. Each test gets its activity from listen, which enables the handler,
 * registers the activity and sets the key-down delay. The test then supplies bonds, input devices,
 * key events or stick samples and compares the recorded call strings. Tasks queued on the main
 * looper are run with idle before each list comparison. Because the handler holds its listener
 * statically, release drops it after every test so no activity hears a later test's events.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.addPad;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.bond;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.stick;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.google.vrtoolkit.cardboard.plugins.unity.Phone.NotingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZBlueToothEventTest {

  /**
   * The delay is wall-clock milliseconds: keyDownsComeBackAfterTheDelay sets 300 and sleeps 700 to
   * let a repeated down through, while 100000 keeps every repeat within a test suppressed.
   */
  private static NotingActivity listen(int keyDownDelay) {
    NotingActivity activity = Phone.launch();
    ZBlueToothEvent.setEnable(true);
    ZBlueToothEvent.setListener(activity);
    ZBlueToothEvent.setKeyDownDelay(keyDownDelay);
    return activity;
  }

  private static KeyEvent key(int keyCode) {
    return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
  }

  @After
  public void release() {
    ZBlueToothEvent.releaseListener();
  }

  @Test
  public void pollingAttachesAndDetachesTheMojingPad() throws Exception {
    bond("Mojing", "00:11:22:33:44:55");
    addPad("Mojing");
    NotingActivity activity = listen(500);
    // Nothing is called on the handler after listen, so the attach can only come from its own
    // checks of bonds and pads, and the test waits for it rather than asserting at once.
    until(() -> activity.calls.contains("attach"));
    assertTrue(ZBlueToothEvent.isConnected());

    // Emptying the bonded set, with no call into the handler, is enough for it to report the
    // detach.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
    until(() -> activity.calls.contains("detach"));
    assertFalse(ZBlueToothEvent.isConnected());
  }

  @Test
  public void shoulderKeysWaitOutTheKeyDownDelay() {
    NotingActivity activity = listen(100000);
    // Trace with a 100000 ms delay: the second L1 down is dropped but its up still passes, R1
    // (103) and a long press on L2 (104) pass, and KEYCODE_A is not handled, so it returns false
    // and records nothing.
    assertTrue(ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1)));
    ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    ZBlueToothEvent.handleKeyUp(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.KEYCODE_BUTTON_R1));
    ZBlueToothEvent.handleKeyLongPress(KeyEvent.KEYCODE_BUTTON_L2, key(KeyEvent.KEYCODE_BUTTON_L2));
    assertFalse(ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.KEYCODE_A)));
    ZBlueToothEvent.handleKeyUp(KeyEvent.KEYCODE_BUTTON_R1, key(KeyEvent.KEYCODE_BUTTON_R1));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("down 102", "up 102", "down 103", "long 104", "up 103"), activity.calls);
    assertTrue(Phone.unity().contains("quit"));
  }

  @Test
  public void keyDownsComeBackAfterTheDelay() throws Exception {
    NotingActivity activity = listen(300);
    ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    Thread.sleep(700);
    ZBlueToothEvent.handleKeyDown(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    ZBlueToothEvent.handleKeyUp(KeyEvent.KEYCODE_BUTTON_L1, key(KeyEvent.KEYCODE_BUTTON_L1));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("down 102", "down 102", "up 102"), activity.calls);
  }

  @Test
  public void stickHeldLeftLongPressesAtTheTenthSampleAndCentreReleases() {
    InputDevice pad = addPad("Mojing");
    NotingActivity activity = listen(100000);
    // Twenty identical samples yield one down and one long press, not one down per sample; the
    // centred sample then gives the up.
    for (int i = 0; i < 20; i++) {
      ZBlueToothEvent.handleGenericMotionEvent(stick(pad, 0, 64));
    }
    ZBlueToothEvent.handleGenericMotionEvent(stick(pad, 0, 0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("down 21", "long 21", "up 21"), activity.calls);
  }
}
