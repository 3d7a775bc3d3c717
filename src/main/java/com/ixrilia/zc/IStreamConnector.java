/*
 * One method that gives the connector's URI and may fail with IOException.
 */
package com.ixrilia.zc;

import java.io.IOException;

/**
 * Names the stream that a controller is reached through.
 */
public interface IStreamConnector {
	public String getUri() throws IOException;
}
