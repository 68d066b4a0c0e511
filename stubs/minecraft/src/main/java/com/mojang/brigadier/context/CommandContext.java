// Stand-in for Brigadier's CommandContext.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final CommandNode<S> node;

    public CommandContext(S source, Map<String, Object> arguments, CommandNode<S> node) {
        this.source = source;
        this.arguments = arguments;
        this.node = node;
    }

    public CommandContext<S> copyFor(CommandNode<S> child) {
        return new CommandContext<>(source, new HashMap<>(arguments), child);
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        // A name that was never put gives null here, whereas Brigadier's getArgument throws
        // IllegalArgumentException for an unknown argument.
        return clazz.cast(arguments.get(name));
    }
}
