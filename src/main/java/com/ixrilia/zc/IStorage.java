/*
 * Lets the connection states read and write a controller's remembered connector, keyed by
 * controller id.
 */
package com.ixrilia.zc;

/**
 * Remembers, per controller id, the connector that the controller was last reached through.
 */
public interface IStorage {
	public IStreamConnector getLastStreamConnector(int controllerId);
	// A null connector forgets the one that was kept.
	public void setLastStreamConnector(int controllerId, IStreamConnector connector);
}
