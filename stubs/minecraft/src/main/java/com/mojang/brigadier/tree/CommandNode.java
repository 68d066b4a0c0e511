// Stand-in for Brigadier's CommandNode: one class for the root, literal (no type) and argument nodes.
package com.mojang.brigadier.tree;

import java.util.*;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getCustomSuggestions() {
        return suggestions;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.putIfAbsent(node.name, node);
        if (existing != null) {
            existing.command = node.command != null ? node.command : existing.command;
            node.children.values().forEach(existing::addChild);
        }
    }

    /** A literal child named by the next word shadows the argument children. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String word = reader.getString().substring(reader.getCursor()).split(" ", 2)[0];
        CommandNode<S> literal = children.get(word);
        return literal != null && literal.isLiteral() ? List.of(literal) : children.values().stream().filter(c -> !c.isLiteral()).toList();
    }

    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (isLiteral()) {
            // The cursor just moves past the name's length without checking that the input matches
            // it or that a space or the end follows, unlike Brigadier's literal node, which throws
            // a syntax error in those cases.
            reader.setCursor(reader.getCursor() + name.length());
        } else {
            context.putArgument(name, type.parse(reader));
        }
    }
}
