/*
 * Runs one pass through the activity's entry points on a simulated phone and prints what comes
 * back, either under the JUnit runner or from main. The pad is bonded and registered before the
 * activity is built, so the activity's start sees it. Every later call then goes to that same
 * activity instance.
 */
package com.google.vrtoolkit.cardboard.plugins.unity.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vrtoolkit.cardboard.plugins.unity.Phone;
import com.google.vrtoolkit.cardboard.plugins.unity.UnityCardboardActivity;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the host's part once: the phone has Bluetooth on and a bonded Mojing pad, Android
 * launches UnityCardboardActivity, and Unity's scripts make their calls. The Unity stand-in
 * prints each message that reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  /**
   * Runs this class through JUnit with a text report on standard output, and exits with 0 only
   * when every test passed.
   */
  public static void main(String[] args) {
    JUnitCore junit = new JUnitCore();
    junit.addListener(new TextListener(System.out));
    System.exit(junit.run(UnityHostExample.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void playUnityScripts() {
    // Sends the Robolectric log, where the player's calls are recorded, to standard output.
    ShadowLog.stream = System.out;
    Phone.bond("Mojing", "00:11:22:33:44:55");
    InputDevice pad = Phone.addPad("Mojing");

    UnityCardboardActivity activity =
        Robolectric.buildActivity(UnityCardboardActivity.class).setup().get();

    activity.initFromUnity("CardboardObject");
    // The 80-value array is read in 16-value slices, as row() takes them: offset 16 for the left
    // eye view, 48 for the right eye view and 32 for the projection.
    float[] frame = activity.getFrameParams(0.1f, 100f);
    System.out.println("getFrameParams(0.1, 100): left eye view " + row(frame, 16)
        + ", right eye view " + row(frame, 48) + ", projection " + row(frame, 32));

    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));

    // the pad's encoding of the stick held a little to the left
    activity.dispatchGenericMotionEvent(Phone.stick(pad, 0, 64));

    activity.setConvertTapIntoTrigger(true);
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    // Lets 400 ms of looper time pass, so anything the tap posted with a delay runs before the
    // next step.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

    UnityCardboardActivity.TakePhoto(activity, "jpg", "/sdcard/DCIM/shot1.jpg");
    Intent photo = shadowOf(activity).getNextStartedActivity();
    System.out.println("TakePhoto started " + photo.getComponent().getClassName()
        + " with " + photo.getExtras());

    System.out.println("GetApkVersion: " + UnityCardboardActivity.GetApkVersion());
  }

  /**
   * Copies 16 floats from offset on, so offset 16 prints frame[16] to frame[31].
   */
  private static String row(float[] frame, int offset) {
    return Arrays.toString(Arrays.copyOfRange(frame, offset, offset + 16));
  }
}
