/*
 * Drives UnityCardboardActivity through Robolectric and checks what it sends out, read back from
 * the Robolectric log. Messages to the player are logged under the Unity tag, and calls on the VR
 * view under the Cardboard tag. Each test builds a fresh activity, bonding and registering a pad
 * first where the behaviour depends on one. Tests then assert on exact messages, their counts, or
 * the last few in order. The log is cleared where earlier output would blur a count, and the main
 * looper is idled where the activity's work is posted.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.addPad;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.bond;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.stick;
import static com.google.vrtoolkit.cardboard.plugins.unity.Phone.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.takephoto.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityCardboardActivityTest {
  /**
   * Messages to the manager object share this prefix; the status, button-down and button-up
   * messages differ only in method and argument.
   */
  private static final String STATUS = "UnitySendMessage BaoFengIxriliaManager IxriliaStatus ";
  private static final String DOWN = "UnitySendMessage BaoFengIxriliaManager IxriliaDownBtn ";
  private static final String UP = "UnitySendMessage BaoFengIxriliaManager IxriliaUpBtn ";

  private static UnityCardboardActivity launch() {
    // setup() runs create, start, postCreate, resume and visible, so the messages from start and
    // resume are already logged when it returns.
    return Robolectric.buildActivity(UnityCardboardActivity.class).setup().get();
  }

  private static UnityCardboardActivity launchWithPad() {
    // The bond and the input device come first and share one name, so the activity's start finds
    // both.
    bond("Mojing", "00:11:22:33:44:55");
    addPad("Mojing");
    return launch();
  }

  private static long count(String message) {
    // Counts exact matches only, across everything logged since the test began or since the last
    // clear.
    return unity().stream().filter(message::equals).count();
  }

  @Test
  public void startReportsThePadAndItsBonding() {
    UnityCardboardActivity activity = launchWithPad();
    // The single success comes from start alone.
    assertEquals(1, count(STATUS + "CONNECT_SUCCED"));

    BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    // A bond-state broadcast carrying BOND_BONDED must give a second success once the looper has
    // delivered it.
    shadowOf(pad).setBondState(BluetoothDevice.BOND_BONDED);
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, count(STATUS + "CONNECT_SUCCED"));
  }

  @Test
  public void startReportsAMissingPadOrBluetoothOff() {
    launch();
    // With nothing bonded, a launch logs exactly these three messages in this order.
    assertEquals(Arrays.asList(STATUS + "BLUETOOTH_OPEN_FAILED", "resume",
        "UnitySendMessage BaoFengIxriliaManager onResume_IsBaoFeng false"), unity());

    bond("Headset", "00:11:22:33:44:66");
    bond("Mojing", "00:11:22:33:44:55");
    // Clearing drops the first launch's messages, so the count covers only the second launch.
    ShadowLog.clear();
    launch();
    // the headset is not a Mojing pad, and the Mojing pad has no input device
    assertEquals(2, count(STATUS + "CONNECT_FAILED"));
  }

  @Test
  public void lifecycleReachesThePlayer() {
    ActivityController<UnityCardboardActivity> controller =
        Robolectric.buildActivity(UnityCardboardActivity.class).setup();
    UnityCardboardActivity activity = controller.get();
    activity.onConfigurationChanged(new Configuration());
    activity.onWindowFocusChanged(true);
    controller.pause().resume();
    activity.exitMovie();
    activity.UnityCallQuit();
    List<String> calls = unity();
    // Indexes 0 to 2 hold the launch's status, resume and onResume messages, so the configuration
    // change comes fourth.
    assertTrue(calls.get(3).startsWith("configurationChanged"));
    // pause and resume come from the controller; the two quits come from exitMovie and
    // UnityCallQuit.
    assertEquals(Arrays.asList("windowFocusChanged true", "pause", "resume",
        "UnitySendMessage BaoFengIxriliaManager onResume_IsBaoFeng false", "quit", "quit"),
        calls.subList(4, calls.size()));
    // Android destroys the finishing activity, and the player quits once more
    assertTrue(activity.isFinishing());
    controller.destroy();
    // Three quits in all: from exitMovie, UnityCallQuit and destroy.
    assertEquals(3, count("quit"));
  }

  @Test
  public void padKeysSendButtonsAndAreConsumed() {
    UnityCardboardActivity activity = launchWithPad();
    // L1, R1, L2 and Back map to OK, BACK, MENU and BACK.
    int[] keys = { KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BACK };
    for (int key : keys) {
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
    List<String> calls = unity();
    // These eight are the last messages, with nothing between them, so with a pad these keys send
    // no onKeyDown or onKeyUp to the player.
    assertEquals(Arrays.asList(DOWN + "OK", UP + "OK", DOWN + "BACK", UP + "BACK", DOWN + "MENU",
        UP + "MENU", DOWN + "BACK", UP + "BACK"), calls.subList(calls.size() - 8, calls.size()));
  }

  @Test
  public void keysReachThePlayerWithoutAPadAndUpsOnlyAfterADown() {
    UnityCardboardActivity activity = launch();
    // KEYCODE_A is 29; an up with no down before it is not passed on.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    assertFalse(unity().contains("onKeyUp 29"));
    // L1 (102) still sends the OK button without a pad and also reaches the player as onKeyDown
    // 102, after which the up of A is passed on.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    assertTrue(unity().containsAll(Arrays.asList(DOWN + "OK", "onKeyDown 102", "onKeyUp 29")));
  }

  @Test
  public void stickMovesBecomeDpadButtonsAndStillReachThePlayer() {
    UnityCardboardActivity activity = launchWithPad();
    InputDevice pad = InputDevice.getDevice(7);
    // Cleared after the launch, so the indexes below count from this move.
    ShadowLog.clear();
    activity.dispatchGenericMotionEvent(stick(pad, 0, 64));
    // The button message sits at index 1, and the player still gets the event itself at index 2.
    assertEquals(DOWN + "LEFT_BUTTON", unity().get(1));
    assertTrue(unity().get(2).startsWith("dispatchGenericMotionEvent"));
  }

  @Test
  public void stickDirectionsRepeatReleaseAndCentre() {
    UnityCardboardActivity activity = launchWithPad();
    InputDevice pad = InputDevice.getDevice(7);
    // raw words that the pad sends for decoded positions (-1,-1), (20,0), (-128,-5)
    activity.dispatchGenericMotionEvent(stick(pad, -113, -49));
    activity.dispatchGenericMotionEvent(stick(pad, 5, 32));
    activity.dispatchGenericMotionEvent(stick(pad, -1776, -50));
    // the all-zero centre fails the checksum and reads as (-128,-128)
    activity.dispatchGenericMotionEvent(stick(pad, 0, 0));
    ShadowLog.clear();
    // Holding left for 21 moves sends the down twice, the second one as a repeat.
    for (int i = 0; i < 21; i++) {
      activity.dispatchGenericMotionEvent(stick(pad, 0, 64));
    }
    assertEquals(2, count(DOWN + "LEFT_BUTTON"));
    // (40,-50): both axes past 30 release the held key
    activity.dispatchGenericMotionEvent(stick(pad, 26, -589));
    assertEquals(1, count(UP + "LEFT_BUTTON"));
    ShadowLog.clear();
    // The same position again sends no second up, since no key is held any more.
    activity.dispatchGenericMotionEvent(stick(pad, 26, -589));
    assertEquals(0, count(UP + "LEFT_BUTTON"));
    // a joystick with one axis has no y to check, so its moves read as the centre
    InputDevice oneAxis = new InputDevice.Builder().setId(8).setName("One axis")
        .setSources(InputDevice.SOURCE_JOYSTICK)
        .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
        .build();
    activity.dispatchGenericMotionEvent(stick(oneAxis, 5, 32));
    // Counted since the clear before the second (40,-50) move.
    assertEquals(1, count(DOWN + "CENTER_POSITION"));
  }

  @Test
  public void tapsBecomeTriggersOnlyWhenAsked() {
    UnityCardboardActivity activity = launch();
    activity.initFromUnity("Cardboard");
    tap(activity);
    // Without conversion, the tap reaches the player as injected motion events and no trigger is
    // sent.
    assertTrue(unity().stream().anyMatch(call -> call.startsWith("injectEvent MotionEvent { action=ACTION_DOWN")));
    assertEquals(0, count("UnitySendMessage Cardboard OnCardboardTriggerInternal "));
    ShadowLog.clear();
    activity.setConvertTapIntoTrigger(true);
    tap(activity);
    // With conversion, the trigger is the only message, so the tap itself is not injected.
    assertEquals(Arrays.asList("UnitySendMessage Cardboard OnCardboardTriggerInternal "), unity());
  }

  private static void tap(UnityCardboardActivity activity) {
    // Down at time 0 and up at 50 ms, then 400 ms of looper time so that delayed work posted by
    // the tap runs.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  @Test
  public void viewerEventsReachTheUnityObject() {
    UnityCardboardActivity activity = launch();
    // initFromUnity names the Unity object that receives the viewer messages.
    activity.initFromUnity("Cardboard");
    activity.onInsertedIntoCardboard(new CardboardDeviceParams());
    activity.onRemovedFromCardboard();
    List<String> calls = unity();
    assertEquals(Arrays.asList("UnitySendMessage Cardboard OnInsertedIntoCardboardInternal ",
        "UnitySendMessage Cardboard OnRemovedFromCardboardInternal "),
        calls.subList(calls.size() - 2, calls.size()));
  }

  @Test
  public void insertionBeforeInitIsReplayedUnlessRemovedSince() {
    UnityCardboardActivity activity = launch();
    // The insertion comes before initFromUnity, and its message is sent once when the object is
    // named.
    activity.onInsertedIntoCardboard(new CardboardDeviceParams());
    activity.initFromUnity("Cardboard");
    assertEquals(1, count("UnitySendMessage Cardboard OnInsertedIntoCardboardInternal "));

    activity = launch();
    activity.onInsertedIntoCardboard(new CardboardDeviceParams());
    activity.onRemovedFromCardboard();
    activity.initFromUnity("Cardboard");
    // The log is not cleared, so a count of 1 means the second activity sent nothing after an
    // insert followed by a remove.
    assertEquals(1, count("UnitySendMessage Cardboard OnInsertedIntoCardboardInternal "));
  }

  @Test
  public void frameParamsComeFromTheVrView() {
    UnityCardboardActivity activity = launch();
    // Cloned so that the second call can't alter the values being compared.
    float[] near = activity.getFrameParams(0.1f, 100f).clone();
    float[] far = activity.getFrameParams(1f, 50f);
    assertEquals(80, far.length);
    // Different clip planes give a different projection at 32..47, and the two eye views at 16..31
    // and 48..63 differ too.
    assertFalse(Arrays.equals(Arrays.copyOfRange(near, 32, 48), Arrays.copyOfRange(far, 32, 48)));
    assertFalse(Arrays.equals(Arrays.copyOfRange(far, 16, 32), Arrays.copyOfRange(far, 48, 64)));
  }

  @Test
  public void injectedTouchesAndMouseReachThePlayer() {
    UnityCardboardActivity activity = launch();
    // The returned down time is passed to the up, and the up's message must show it.
    long downTime = activity.injectTouchDown(3, 4);
    activity.injectTouchUp(3, 4, downTime);
    activity.injectMouseMove(5, 6);
    String[] expected = { "action=ACTION_DOWN", "action=ACTION_UP", "action=ACTION_HOVER_MOVE" };
    List<String> calls = unity();
    // Down, up and hover move must be the last three messages, in that order.
    for (int i = 0; i < 3; i++) {
      assertTrue(calls.get(calls.size() - 3 + i).contains(expected[i]));
    }
    assertTrue(calls.get(calls.size() - 2).contains("downTime=" + downTime));
  }

  @Test
  public void renderAndSettingCallsReachTheVrView() {
    UnityCardboardActivity activity = launch();
    // One render call logs two steps: the undistort with the texture id, then the UI layer.
    UnityCardboardActivity.renderUndistortedTexture(3);
    activity.setEnableAlignmentMarker(true);
    activity.setEnableSettingsButton(false);
    // The Cardboard tag holds the VR view's calls; entry 0 is left out and the rest are compared.
    List<String> calls = ShadowLog.getLogsForTag("Cardboard").stream().map(item -> item.msg).toList();
    assertEquals(Arrays.asList("undistortTexture 3", "renderUiLayer", "setAlignmentMarkerEnabled true",
        "setSettingsButtonEnabled false"), calls.subList(1, calls.size()));
  }

  @Test
  public void takePhotoOpensThePathInAWebView() {
    UnityCardboardActivity activity = launch();
    UnityCardboardActivity.TakePhoto(activity, "jpg", "/sdcard/DCIM/shot1.jpg");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // TakePhoto starts WebViewActivity, and the same intent is then used to build it.
    assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
    WebViewActivity photo = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    assertEquals("jpg", photo.getTitle());
    assertEquals("file:///sdcard/DCIM/shot1.jpg", shadowOf(webView(photo)).getLastLoadedUrl());

    // An address that is not a local path is loaded as given.
    intent.putExtra("path", "http://localhost/page.html");
    photo = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    assertEquals("http://localhost/page.html", shadowOf(webView(photo)).getLastLoadedUrl());
  }

  private static WebView webView(WebViewActivity activity) {
    // setContentView put the WebView as the content view's child at index 0.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void apkVersionAndPackageComeFromTheManifest() {
    // The version and the package name are read after a launch has run.
    launch();
    assertEquals("1.0", UnityCardboardActivity.GetApkVersion());
    assertEquals("com.google.vrtoolkit.cardboard.plugins.unity", UnityCardboardActivity.GetApkPackageName());
  }

  @Test
  public void rightShoulderQuitsThePlayer() {
    UnityCardboardActivity activity = launch();
    // The left shoulder does not quit; the right shoulder quits once.
    activity.onZKeyDown(KeyEvent.KEYCODE_BUTTON_L1);
    assertFalse(unity().contains("quit"));
    activity.onZKeyDown(KeyEvent.KEYCODE_BUTTON_R1);
    assertEquals(1, count("quit"));
  }
}
