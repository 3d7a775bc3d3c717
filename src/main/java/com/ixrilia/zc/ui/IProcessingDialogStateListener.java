/*
 * Callbacks that receive a ProcessingDialogState when its message changes or its processing
 * finishes.
 */
package com.ixrilia.zc.ui;

public interface IProcessingDialogStateListener {
	public void messageUpdated(ProcessingDialogState state, String message);
	public void processingDone(ProcessingDialogState state);
}
