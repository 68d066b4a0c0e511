// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier.
package com.velocitypowered.api.proxy.messages;

/** A channel named {@code namespace:name}. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        // Only the colon's place is checked; Velocity also rejects namespace and name characters
        // it disallows.
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("Channel identifier must be namespace:name: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier channel && channel.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
