/*
 * Feeds single stick samples through a fresh InputDeviceState and checks the decoded pair,
 * including samples the decoder rejects.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import static org.junit.Assert.assertArrayEquals;

import android.view.InputDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceStateTest {

  /** Decodes one sample whose axes carry the raw words x / 4096 and y / 4096. */
  private static int[] decode(int x, int y) {
    InputDevice pad = Phone.addPad("Mojing");
    // A new pad and state for each sample keep earlier samples from affecting the result, and the
    // copy is what gets compared.
    return new InputDeviceState(pad).onJoystickMotion(Phone.stick(pad, x, y)).clone();
  }

  @Test
  public void acceptedSamplesDecodeAlikeOnBothSidesOfAHalf() {
    assertArrayEquals(new int[] { 20, 0 }, decode(5, 32));
    // Adding 2048 moves the axis value by 0.5 and must leave the decoded pair unchanged.
    assertArrayEquals(new int[] { 20, 0 }, decode(2048 + 5, 32));
    assertArrayEquals(new int[] { -1, -1 }, decode(-113, -49));
    assertArrayEquals(new int[] { -1, -1 }, decode(-2048 - 113, -49));
  }

  @Test
  public void badChecksumsAndTheAllZeroCentreReadAsMinus128() {
    // Besides a failing checksum, an all-zero word pair also reads as -128 on both axes.
    assertArrayEquals(new int[] { -128, -128 }, decode(0, 65));
    assertArrayEquals(new int[] { -128, -128 }, decode(0, 0));
    assertArrayEquals(new int[] { -128, -128 }, decode(2048, 2048));
  }
}
