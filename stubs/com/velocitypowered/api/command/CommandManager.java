// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public final class CommandManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    /**
     * Velocity's CommandMeta.Builder also takes more aliases through aliases(...), but this
     * builder has no such method and keeps only the one alias given here.
     */
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        commands.put(meta.alias, command);
    }

    // Runs a command line without its slash. A line that no command takes, or whose command refuses the
    // source, is answered as unknown.
    public boolean execute(CommandSource source, String line) {
        SimpleCommand.Invocation invocation = invocation(source, line);
        SimpleCommand command = permitted(invocation, line);
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + line));
            return false;
        }
        command.execute(invocation);
        return true;
    }

    public CompletableFuture<Boolean> executeAsync(CommandSource source, String line) {
        return CompletableFuture.supplyAsync(() -> execute(source, line));
    }

    public List<String> suggest(CommandSource source, String line) {
        SimpleCommand.Invocation invocation = invocation(source, line);
        SimpleCommand command = permitted(invocation, line);
        return command == null ? Collections.emptyList() : command.suggest(invocation);
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String line) {
        String[] words = line.split(" ", -1);
        return new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length));
    }

    private SimpleCommand permitted(SimpleCommand.Invocation invocation, String line) {
        SimpleCommand command = commands.get(line.split(" ", -1)[0]);
        return command != null && command.hasPermission(invocation) ? command : null;
    }
}
