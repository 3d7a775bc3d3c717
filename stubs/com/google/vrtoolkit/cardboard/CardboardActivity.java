/*
 * Stand-in for the VR toolkit's activity, which no registry serves. Without a renderer it does
 * nothing with the VR view or on the viewer events; the plug-in's activity overrides them.
 */
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
  /**
   * Empty here; the toolkit's activity keeps and uses this view.
   */
  public void setCardboardView(CardboardView cardboardView) {
  }

  public void onCardboardTrigger() {
  }

  public void onInsertedIntoCardboard(CardboardDeviceParams cardboardDeviceParams) {
  }

  public void onRemovedFromCardboard() {
  }
}
