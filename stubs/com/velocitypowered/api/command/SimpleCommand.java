// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {

    void execute(Invocation invocation);

    List<String> suggest(Invocation invocation);

    boolean hasPermission(Invocation invocation);

    record Invocation(CommandSource source, String[] arguments) {
    }
}
