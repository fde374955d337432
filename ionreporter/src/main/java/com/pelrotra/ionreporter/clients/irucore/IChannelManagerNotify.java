/*
 * Callback interface receiving a run name and status code when a run ends.
 */
package com.pelrotra.ionreporter.clients.irucore;

public abstract interface IChannelManagerNotify {
	public abstract void notifyEndOfRun(String runName, ChannelManager.statusCodes statusCode);
}
