// Stand-in for the Velocity proxy, which no registry here serves.
package com.velocitypowered.api.command;

public final class CommandMeta {

    final String alias;

    CommandMeta(String alias) {
        this.alias = alias;
    }

    public static final class Builder {

        private final String alias;

        Builder(String alias) {
            this.alias = alias;
        }

        public CommandMeta build() {
            return new CommandMeta(alias);
        }
    }
}
