// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.ChannelRegistrar.
package com.velocitypowered.api.proxy.messages;

/** Where plugins declare the plugin message channels they use. */
public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
}
