// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public final class Player extends CommandSource {

    public Player(String username, Set<String> permissions) {
        super(username, permissions);
    }

    // As in offline mode, the same name always gets the same UUID.
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getUsername() {
        return name;
    }
}
