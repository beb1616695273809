// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.command;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSource {

    protected final String name;
    private final Set<String> permissions;

    public CommandSource(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public void sendMessage(Component message) {
        System.out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * This checks a fixed set of names, while Velocity asks the source's permission function.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
