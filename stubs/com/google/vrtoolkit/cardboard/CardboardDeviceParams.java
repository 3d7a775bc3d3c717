/*
 * Stand-in for the VR toolkit's viewer parameters, which no registry serves. The plug-in only
 * passes it on.
 */
package com.google.vrtoolkit.cardboard;

/**
 * Holds no viewer data, unlike the toolkit's class.
 */
public class CardboardDeviceParams {
}
