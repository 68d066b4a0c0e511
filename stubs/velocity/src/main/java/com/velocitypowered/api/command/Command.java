// Stand-in for Velocity's com.velocitypowered.api.command.Command.
package com.velocitypowered.api.command;

/** A command that can be registered with the {@link CommandManager}. */
public interface Command {
}
