/*
 * Stand-in for the VR toolkit's activity, which no registry serves. It keeps the VR view that it
 * is given and does nothing on the viewer events; the plug-in's activity overrides them.
 */
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
  private CardboardView mCardboardView;

  public void setCardboardView(CardboardView cardboardView) {
    mCardboardView = cardboardView;
  }

  public void onCardboardTrigger() {
  }

  public void onInsertedIntoCardboard(CardboardDeviceParams cardboardDeviceParams) {
  }

  public void onRemovedFromCardboard() {
  }
}
