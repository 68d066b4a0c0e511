// Stand-in for Brigadier's CommandDispatcher: parses down the tree, runs the reached node's command, completes the last word.
package com.mojang.brigadier;

import java.util.*;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    private record Parse<S>(CommandContext<S> context, int cursor, CommandSyntaxException error) {
    }

    /**
     * Returns a plain CommandNode, where Brigadier returns a LiteralCommandNode.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs only the command of the node the parse reaches; Brigadier's redirects, forks and result
     * consumers are not followed here.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, new CommandContext<>(source, new HashMap<>(), root));
        reader.setCursor(parse.cursor());
        if (reader.canRead() && parse.error() != null) {
            throw parse.error();
        }
        Command<S> command = parse.context().getNode().getCommand();
        if (reader.canRead() || command == null) {
            throw new CommandSyntaxException(parse.context().getNode() != root && reader.canRead() ? "Incorrect argument for command" : UNKNOWN, reader);
        }
        return command.run(parse.context());
    }

    /** The furthest parse from this node; the first that reads the whole input wins. */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        Parse<S> best = new Parse<>(context, reader.getCursor(), null);
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            StringReader r = reader.copy();
            CommandContext<S> c = context.copyFor(child);
            try {
                child.parse(r, c);
                if (r.canRead() && r.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", r);
                }
            } catch (CommandSyntaxException e) {
                best = best.context() == context ? new Parse<>(context, reader.getCursor(), e) : best;
                continue;
            }
            Parse<S> p = new Parse<>(c, r.getCursor(), null);
            if (r.canRead(2)) {
                r.skip();
                p = parse(child, r, c);
            }
            if (p.cursor() == reader.getString().length()) {
                return p;
            }
            best = best.context() == context || p.cursor() > best.cursor() ? p : best;
        }
        return best;
    }

    /** Suggestions for the last word, from the children of the node that the words before it reach. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Brigadier's method takes a ParseResults from parse; this one takes the raw input and
        // source.
        int start = input.lastIndexOf(' ') + 1;
        Parse<S> parse = parse(root, new StringReader(input.substring(0, Math.max(0, start - 1))), new CommandContext<>(source, new HashMap<>(), root));
        List<Suggestion> list = new ArrayList<>();
        for (CommandNode<S> child : parse.cursor() == Math.max(0, start - 1) ? parse.context().getNode().getChildren() : List.<CommandNode<S>>of()) {
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child.canUse(source) && child.isLiteral() && child.getName().startsWith(builder.getRemainingLowerCase())) {
                list.addAll(builder.suggest(child.getName()).build().getList());
            } else if (child.canUse(source) && child.getCustomSuggestions() != null) {
                list.addAll(child.getCustomSuggestions().getSuggestions(parse.context().copyFor(child), builder).join().getList());
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(list));
    }
}
