/*
 * Sets up the simulated phone that the tests share: a default Bluetooth adapter with bonded
 * devices, a joystick input device, a launched activity placed as the top task, and an RFCOMM
 * socket that a test can feed. Output comes back through the Robolectric log, where messages
 * logged under the Unity tag are read back in order. Order matters: bond and addPad must run
 * before the activity is built for its start to see them. feed works only after the program has
 * opened a socket through the shadowed device.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The phone that the tests run on: its Bluetooth, pads, top task, and what reached the engine. */
public final class Phone {

  /** Keeps the RFCOMM socket that BTHelper opens last, so that a test can feed it bytes. */
  @Implements(BluetoothDevice.class)
  public static class RfcommDevice extends ShadowBluetoothDevice {
    /**
     * Volatile, as the socket may be opened on a different thread than the test that feeds it;
     * each new socket replaces the last one.
     */
    public static volatile BluetoothSocket socket;

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
      // Every channel gets a fresh shadow socket, and the field is set before the socket is
      // returned.
      return socket = Shadow.newInstanceOf(BluetoothSocket.class);
    }
  }

  /** UnityCardboardActivity as the program has it, that also notes each ZKeyCallback call. */
  public static class NotingActivity extends UnityCardboardActivity {
    public final List<String> calls = new ArrayList<>();

    @Override
    public boolean onZKeyDown(int keyCode) {
      // Each call is noted before the inherited handling runs, so the list keeps the order of
      // arrival.
      calls.add("down " + keyCode);
      return super.onZKeyDown(keyCode);
    }

    @Override
    public boolean onZKeyUp(int keyCode) {
      calls.add("up " + keyCode);
      return super.onZKeyUp(keyCode);
    }

    @Override
    public boolean onZKeyLongPress(int keyCode) {
      calls.add("long " + keyCode);
      return super.onZKeyLongPress(keyCode);
    }

    @Override
    public void onDeviceAttach() {
      // Attach and detach are only noted; none of the inherited handling runs.
      calls.add("attach");
    }

    @Override
    public void onDeviceDetatch() {
      calls.add("detach");
    }
  }

  /** Launches the activity as Android does and puts it on top. */
  public static NotingActivity launch() {
    NotingActivity activity = Robolectric.buildActivity(NotingActivity.class).setup().get();
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(activity, NotingActivity.class);
    // The shadow ActivityManager then reports a single running task with this activity on top.
    shadowOf(activity.getSystemService(ActivityManager.class))
        .setTasks(Collections.singletonList(task));
    return activity;
  }

  public static BluetoothDevice bond(String name, String address) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    // The earlier bonds are copied in, so bonding a second device keeps the first.
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    return device;
  }

  public static InputDevice addPad(String name) {
    // Every pad gets id 7, which the tests use to find it again with InputDevice.getDevice(7).
    InputDevice pad = new InputDevice.Builder().setId(7).setName(name)
        .setSources(InputDevice.SOURCE_JOYSTICK)
        .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
        .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
        .build();
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
        .addInputDevice(pad);
    return pad;
  }

  /** A joystick move whose axes carry the pad's raw words, x / 4096 and y / 4096. */
  public static MotionEvent stick(InputDevice pad, int x, int y) {
    MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
    // The raw word is scaled down, so x = 64 gives 0.015625 on the axis.
    coords[0].setAxisValue(MotionEvent.AXIS_X, x / 4096f);
    coords[0].setAxisValue(MotionEvent.AXIS_Y, y / 4096f);
    MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() }, coords, 0, 0,
        1f, 1f, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
    // The event carries the pad's id, and its shadow is given the pad itself, so getDevice() on
    // the event returns the pad.
    shadowOf(event).setDevice(pad);
    return event;
  }

  /** The messages and calls that reached the Unity player, oldest first. */
  public static List<String> unity() {
    List<String> calls = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      // Only the message text is kept; the tag and level are dropped.
      calls.add(item.msg);
    }
    return calls;
  }

  public static byte[] packet(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // Each value keeps only its low 8 bits: 200 becomes -56 and 256 becomes 0.
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }

  public static void feed(int... values) throws IOException {
    // The bytes go to the socket's input feeder, where the program reads them.
    shadowOf(RfcommDevice.socket).getInputStreamFeeder().write(packet(values));
  }

  /** Runs the main looper until the condition holds, for what Timer threads post to it. */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // Fails with "timed out" once 10 seconds have passed. A condition that already holds returns
      // without idling.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      // Each round sleeps 10 ms, then runs everything queued on the main looper.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
