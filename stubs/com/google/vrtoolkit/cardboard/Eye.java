/*
 * Stand-in for the VR toolkit's eye, which no registry serves. The left and right eye views are
 * the head view moved by half an interpupillary distance, and the projection is a perspective
 * with a fixed field of view.
 */
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
  public enum Type { MONOCULAR, LEFT, RIGHT }

  private static final float INTERPUPILLARY_DISTANCE = 0.06f;
  private static final float FIELD_OF_VIEW_Y = 80f;

  private final Type mType;
  private final float[] mEyeView = new float[16];
  private final float[] mPerspective = new float[16];

  public Eye(Type type) {
    mType = type;
    Matrix.setIdentityM(mEyeView, 0);
  }

  public float[] getEyeView() {
    return mEyeView;
  }

  /**
   * Fixed 80-degree square frustum, where the toolkit's eye derives it from its own field of view.
   */
  public float[] getPerspective(float zNear, float zFar) {
    Matrix.perspectiveM(mPerspective, 0, FIELD_OF_VIEW_Y, 1f, zNear, zFar);
    return mPerspective;
  }

  void setHeadView(float[] headView) {
    float shift = mType == Type.LEFT ? INTERPUPILLARY_DISTANCE / 2
        : mType == Type.RIGHT ? -INTERPUPILLARY_DISTANCE / 2 : 0f;
    Matrix.translateM(mEyeView, 0, headView, 0, shift, 0f, 0f);
  }
}
