// Stand-in for Velocity's com.velocitypowered.api.command.CommandSource.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
