// Stand-in for Velocity's com.velocitypowered.api.proxy.server.ServerInfo.
package com.velocitypowered.api.proxy.server;

/** A backend server's name as the proxy's configuration gives it. */
public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
