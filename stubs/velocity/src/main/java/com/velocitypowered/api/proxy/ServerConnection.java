// Stand-in for Velocity's com.velocitypowered.api.proxy.ServerConnection.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

/** A player's connection from the proxy to a backend server. */
public interface ServerConnection {

    /** Sends a plugin message to the backend through this connection; true if it was sent. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
