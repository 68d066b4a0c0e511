// Stand-in for Velocity's com.velocitypowered.api.command.SimpleCommand.
package com.velocitypowered.api.command;

/** A command that gets its arguments split on spaces. */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    /** Checked before {@link #execute}; a source without it does not get to run the command. */
    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        /** The arguments after the alias, empty when there are none. */
        String[] arguments();
    }
}
