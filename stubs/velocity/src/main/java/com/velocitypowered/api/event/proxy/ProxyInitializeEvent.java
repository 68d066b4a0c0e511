// Stand-in for Velocity's com.velocitypowered.api.event.proxy.ProxyInitializeEvent.
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has loaded its plugins. */
public final class ProxyInitializeEvent {
}
