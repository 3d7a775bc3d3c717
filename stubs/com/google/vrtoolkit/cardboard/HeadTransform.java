/*
 * Stand-in for the VR toolkit's head transform, which no registry serves. With no head sensors
 * here, the head pose is fixed: the identity.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
  final float[] mHeadView = new float[16];

  /**
   * Always the identity here; the toolkit's pose follows the sensors.
   */
  public HeadTransform() {
    Matrix.setIdentityM(mHeadView, 0);
  }

  public void getHeadView(float[] headView, int offset) {
    System.arraycopy(mHeadView, 0, headView, offset, mHeadView.length);
  }
}
