// Stand-in for Velocity's com.velocitypowered.api.command.CommandManager.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public class CommandManager {

    private record SimpleInvocation(CommandSource source, String[] arguments)
        implements SimpleCommand.Invocation {
    }

    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public void register(String alias, Command command) {
        commands.put(alias.toLowerCase(Locale.ROOT), command);
    }

    /**
     * Runs a command line (without its slash) for the source. Returns false when no command has
     * that alias.
     */
    public boolean execute(CommandSource source, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Only SimpleCommand is run here; any other registered Command counts as unknown, while
        // Velocity also runs RawCommand and BrigadierCommand.
        if (!(command instanceof SimpleCommand simple)) {
            return false;
        }
        SimpleCommand.Invocation invocation =
            new SimpleInvocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (simple.hasPermission(invocation)) {
            simple.execute(invocation);
        } else {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        }
        return true;
    }
}
