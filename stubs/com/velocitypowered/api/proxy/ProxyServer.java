// Stand-in for the Velocity proxy, which no registry here serves.
// It loads the plugin that velocity-plugin.json names and takes its console lines from standard input.
package com.velocitypowered.api.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyServer {

    private final CommandManager commandManager = new CommandManager();
    private final Scheduler scheduler = new Scheduler();
    private final EventManager eventManager = new EventManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource("console", Set.of()) {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private Object plugin;

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public CommandSource getConsoleCommandSource() {
        return console;
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer();
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                proxy.handle(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
    }

    // Creates the plugin's main class through Guice, registers it for its @Subscribe methods and
    // fires ProxyInitializeEvent.
    public void start() throws Exception {
        JsonObject descriptor;
        try (Reader reader = new InputStreamReader(
                ProxyServer.class.getResourceAsStream("/velocity-plugin.json"), StandardCharsets.UTF_8)) {
            descriptor = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Logger logger = LoggerFactory.getLogger(descriptor.get("id").getAsString());
        // Only ProxyServer and Logger are bound here, while Velocity's injector also offers the
        // plugin's data directory path, description and container.
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
        }).getInstance(Class.forName(descriptor.get("main").getAsString()));
        eventManager.register(plugin, plugin);
        eventManager.fire(new ProxyInitializeEvent());
    }

    // One console line, of those the README lists.
    public void handle(String line) throws Exception {
        String[] words = line.trim().split(" ");
        String command = line.substring(line.indexOf('/') + 1);
        if (line.startsWith("/")) {
            commandManager.execute(console, command);
        } else if (words[0].equals("join")) {
            boolean admin = words.length > 2 && words[2].equals("admin");
            // Adding a player fires no event here, though Velocity fires login events such as
            // PostLoginEvent when a player connects.
            players.put(words[1], new Player(words[1], admin ? Set.of("nex.admin") : Set.of()));
        } else if (words[0].equals("leave")) {
            eventManager.fire(new DisconnectEvent(players.remove(words[1])));
        } else if (words[0].equals("tab")) {
            System.out.println("[tab] " + String.join(" ", commandManager.suggest(players.get(words[1]), command)));
        } else if (words[0].equals("load") || words[0].equals("explode")) {
            String method = words[0].equals("load") ? "recordLoadAction" : "recordExplodeAction";
            plugin.getClass().getMethod(method, Player.class).invoke(plugin, players.get(words[1]));
        } else if (words[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(words[1]));
        } else if (words.length > 1 && words[1].startsWith("/")) {
            commandManager.execute(players.get(words[0]), command);
        } else if (!line.isBlank()) {
            System.out.println("Unknown line: " + line);
        }
    }
}
