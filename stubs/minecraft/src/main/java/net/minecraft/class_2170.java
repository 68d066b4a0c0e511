// Stand-in for Minecraft's CommandManager (class_2170): the dispatcher, filled through Fabric's CommandRegistrationCallback.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public enum class_5364 {
        field_25421
    }

    public class_2170(class_7157 registryAccess) {
        // Only commands from the Fabric callback end up in this dispatcher, whereas the game's
        // manager also registers its built-in commands.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, class_5364.field_25421);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** Runs a command line (with or without its slash) and tells the source what went wrong. */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getRawMessage()).method_27692(class_124.field_1061));
            if (e.getContext() != null) {
                source.method_9213(class_2561.method_43470(e.getContext()).method_27692(class_124.field_1080));
            }
        } catch (RuntimeException e) {
            System.out.println("Command exception: /" + line + ": " + e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command").method_27692(class_124.field_1061));
        }
    }
}
