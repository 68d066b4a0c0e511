// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger: incoming plugin channels and their listeners.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(listener);
    }

    /** Hands a message that came through the player's connection to that channel's listeners. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener l : List.copyOf(incoming.getOrDefault(channel, List.of()))) {
            l.onPluginMessageReceived(channel, source, message);
        }
    }
}
