/*
 * Converts joystick motion events from an Android input device into a pair of signed integers that
 * have passed a checksum. The constructor records the axis ids of the device's joystick-class
 * motion ranges. onJoystickMotion scales the axis readings into integers, getProcData unpacks ADC
 * bytes and an expected sum from them, and getCheckSum recomputes a sum from those bytes. A
 * mismatch or any exception sets both outputs to -128. The same two-element array is returned on
 * every call.
 */
package com.google.vrtoolkit.cardboard.plugins.unity;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

public class InputDeviceState {
	private final InputDevice mDevice;
	private final int[] mAxes;
	private final float[] mAxisValues;
	private final SparseIntArray mKeys;

	/**
	 * Output pair indexed by axis id 0 and 1; this array itself is returned, so callers holding it
	 * see later updates.
	 */
	private final int[] mValues;
	private final int[] mCheckValues;
	/* CheckSum */
	private int sumX;

	/* Adc value of x */
	private int AdcX;

	/* Adc value of y */
	private int AdcY;

	public InputDeviceState(InputDevice device) {
		mDevice = device;

		// Two passes over the motion ranges: the first counts joystick axes to size the arrays,
		// the second fills in their axis ids.
		int numAxes = 0;
		for (InputDevice.MotionRange range : device.getMotionRanges()) {
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				numAxes += 1;
			}
		}
		mAxes = new int[numAxes];
		mAxisValues = new float[numAxes];
		mValues = new int[2];
		mCheckValues = new int[numAxes];
		numAxes = 0;
		for (InputDevice.MotionRange range : device.getMotionRanges()) {
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				mAxes[numAxes++] = range.getAxis();
			}
		}

		mKeys = new SparseIntArray();
	}

	public InputDevice getDevice() {
		return mDevice;
	}

	public int getAxisCount() {
		return mAxes.length;
	}

	public int getAxis(int index) {
		return mAxes[index];
	}

	/**
	 * Get the current value of the axis with the given index.
	 */
	public float getAxisValue(int index) {
		return mAxisValues[index];
	}

	public int getKeyCount() {
		return mKeys.size();
	}

	public int getKeyCode(int index) {
		return mKeys.keyAt(index);
	}

	public boolean isKeyPressed(int index) {
		return mKeys.valueAt(index) != 0;
	}

	public int[] onJoystickMotion(MotionEvent event) {


		try {
			for (int i = 0; i < mAxes.length; i++) {
				int axis = mAxes[i];
				float value = event.getAxisValue(axis);
				mAxisValues[i] = value;
				int adcData = 0;

				int checkData = 0;

				// Readings beyond ±0.5 are shifted toward zero before scaling. For example, 0.75
				// gives adcData 128 and checkData 1024, -0.75 gives -128 and -1024, and 0.3 gives
				// 153 and 1228.
				if (value > 0.5) {
					adcData = (int) ((value - 0.5) * 512.0);
					checkData = (int) ((value - 0.5) * 4096.0);
				}
				else if (value < -0.5) {
					adcData = (int) ((value + 0.5) * 512.0);
					checkData = (int) ((value + 0.5) * 4096.0);
				} else {
					if(value != 0.5f) {
						adcData = (int) (value * 512);
						checkData = (int) (value * 4096);
					}
				}

				// Only axes whose id is 0 or 1 (MotionEvent.AXIS_X and AXIS_Y) feed the outputs;
				// other joystick axes only update mAxisValues.
				if(axis <=1){
					mValues[axis] = adcData;
					mCheckValues[axis] = checkData;
				}
			}

			getProcData(mCheckValues[0],mCheckValues[1]);
			int checksum = getCheckSum();
			if(checksum != sumX){
				mValues[0] = -128;
				mValues[1] = -128;
			}else{
				// The sign of the scaled reading decides whether the unpacked byte (0..255) is
				// shifted down by 256. For example, AdcX 200 with a negative reading gives -56.
				mValues[0] = mValues[0] < 0 ? AdcX-256 : AdcX;
				mValues[1] = mValues[1] < 0 ? AdcY-256 : AdcY;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mValues[0] = -128;
			mValues[1] = -128;
		}

		return mValues;

	}

	/* Computes the checksum from the 8-bit binary forms of AdcX and AdcY */
	private  int getCheckSum(){
		int checkSum = 0;
		// Padding to eight digits makes character 0 the byte's bit 7 and character 7 its bit 0.
		String xBinary8 = Integer.toBinaryString(AdcX);
		String yBinary8 = Integer.toBinaryString(AdcY);
		int dataXLen = xBinary8.length();
		int dataYLen = yBinary8.length();
		if (dataXLen < 8) {
			for (int i = 0; i < 8 - dataXLen; i++) {
				xBinary8 = '0' + xBinary8;
			}
		}

		if (dataYLen < 8) {
			for (int i = 0; i < 8 - dataYLen; i++) {
				yBinary8 = '0' + yBinary8;
			}
		}
		// x counts zero bits 6, 4, 2 and 0, and y counts one bits 7, 5, 3 and 1. Each mismatch
		// between x's bits 7, 5, 3, 1 and y's bits 6, 4, 2, 0 adds two.
		int xChecksum = 0,yChecksum = 0,xyChecksum = 0;
		if (xBinary8.substring(1,2).equals("0")) {
			xChecksum += 1;
		}
		if (xBinary8.substring(3,4).equals("0")) {
			xChecksum += 1;
		}
		if (xBinary8.substring(5,6).equals("0")) {
			xChecksum += 1;
		}
		if (xBinary8.substring(7,8).equals("0")) {
			xChecksum += 1;
		}

		if (yBinary8.substring(0,1).equals("1")) {
			yChecksum += 1;
		}
		if (yBinary8.substring(2,3).equals("1")) {
			yChecksum += 1;
		}
		if (yBinary8.substring(4,5).equals("1")) {
			yChecksum += 1;
		}
		if (yBinary8.substring(6,7).equals("1")) {
			yChecksum += 1;
		}
		if (xBinary8.charAt(0) != yBinary8.charAt(1)) {
			xyChecksum += 1;
		}
		if (xBinary8.charAt(2) != yBinary8.charAt(3)) {
			xyChecksum += 1;
		}
		if (xBinary8.charAt(4) != yBinary8.charAt(5)) {
			xyChecksum += 1;
		}
		if (xBinary8.charAt(6) != yBinary8.charAt(7)) {
			xyChecksum += 1;
		}
		checkSum = xChecksum + yChecksum + xyChecksum * 2;
		if (checkSum > 16) {
			checkSum -= 16;
		}
		return checkSum;
	}



	/* Unpacks the ADC values and the expected checksum from the raw axis data */
	private void getProcData(int xData, int yData) {

		// When both readings are zero, both ADC values are set to 128 and the expected sum to 0.
		if(xData == 0 && yData == 0){
			AdcX = 128;
			AdcY = 128;
			sumX = 0;
		}else {
			// Raw bits 9-10 become AdcX bits 0-1, raw bits 0-3 become bits 2-5, and raw bits 7-8
			// become bits 6-7. The masks keep the result within 0..255.
			AdcX = xData >> 9 & 0x03;
			AdcX |= xData << 2 & 0x3c;
			AdcX |= xData >> 1 & 0xc0;
			// Raw x bits 4-6 form bits 3-5 of the expected sum, and raw y bits 4-6 form bits 0-2
			// below.
			sumX = xData >> 1 & 0x38;

			AdcY = yData >> 9 & 0x03;
			AdcY |= yData << 2 & 0x3c;
			AdcY |= yData >> 1 & 0xc0;

			sumX |= yData >> 4 & 0x07;

		}
	}


}
