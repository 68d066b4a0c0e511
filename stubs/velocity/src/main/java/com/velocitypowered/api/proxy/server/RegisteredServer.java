// Stand-in for Velocity's com.velocitypowered.api.proxy.server.RegisteredServer.
package com.velocitypowered.api.proxy.server;

/** A backend server known to the proxy. */
public interface RegisteredServer {
    ServerInfo getServerInfo();
}
