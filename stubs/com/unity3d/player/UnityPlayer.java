/*
 * Stand-in for the Unity engine's player view, which ships with the engine and no registry
 * serves. It renders nothing: each call that reaches it is written to the log under the tag
 * "Unity", naming the call and its arguments, so a run shows what reached the engine.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
  private static final String TAG = "Unity";

  public UnityPlayer(Context context) {
    super(context);
  }

  public static void UnitySendMessage(String object, String method, String argument) {
    Log.i(TAG, "UnitySendMessage " + object + " " + method + " " + argument);
  }

  /**
   * Always true and only logged here; Unity's player passes the event on to the engine's input.
   */
  public boolean injectEvent(InputEvent event) {
    Log.i(TAG, "injectEvent " + event);
    return true;
  }

  /**
   * Only logs, where Unity's quit shuts the player down.
   */
  public void quit() {
    Log.i(TAG, "quit");
  }

  public void pause() {
    Log.i(TAG, "pause");
  }

  public void resume() {
    Log.i(TAG, "resume");
  }

  public void configurationChanged(Configuration newConfig) {
    Log.i(TAG, "configurationChanged " + newConfig);
  }

  public void windowFocusChanged(boolean hasFocus) {
    Log.i(TAG, "windowFocusChanged " + hasFocus);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.i(TAG, "onKeyDown " + keyCode);
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.i(TAG, "onKeyUp " + keyCode);
    return true;
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    Log.i(TAG, "dispatchGenericMotionEvent " + event);
    return true;
  }
}
