/*
 * Stand-in for the VR toolkit's view, which no registry serves. It has no GL and no sensors: the
 * eye parameters come from the fixed head pose, and the render and setting calls are written to
 * the log under the tag "Cardboard".
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class CardboardView extends View {
  private static final String TAG = "Cardboard";

  public CardboardView(Context context) {
    super(context);
  }

  public void setDistortionCorrectionTextureFormat(int textureFormat, int textureType) {
    Log.i(TAG, "setDistortionCorrectionTextureFormat " + textureFormat + " " + textureType);
  }

  /**
   * Only sets eye views from the head view; the toolkit also fills each eye's viewport and field
   * of view.
   */
  public void getCurrentEyeParams(HeadTransform head, Eye leftEye, Eye rightEye, Eye monocular) {
    leftEye.setHeadView(head.mHeadView);
    rightEye.setHeadView(head.mHeadView);
    monocular.setHeadView(head.mHeadView);
  }

  public void undistortTexture(int textureType) {
    Log.i(TAG, "undistortTexture " + textureType);
  }

  public void renderUiLayer() {
    Log.i(TAG, "renderUiLayer");
  }

  public void setAlignmentMarkerEnabled(boolean enabled) {
    Log.i(TAG, "setAlignmentMarkerEnabled " + enabled);
  }

  public void setSettingsButtonEnabled(boolean enabled) {
    Log.i(TAG, "setSettingsButtonEnabled " + enabled);
  }
}
