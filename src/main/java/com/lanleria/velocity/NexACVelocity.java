/*
 * Flags players on a Velocity proxy whose time from a recorded load action to the next explode
 * action is implausibly short or regular. Callers record loads and explodes; each explode measures
 * the time since the last load, and fast cycles are either flagged outright or added to a
 * five-entry history whose spread and mean deviation decide between a macro flag and a debug note.
 * Each flag raises a per-player violation count, alerts admins and may run a console command. A
 * repeating task resets counts after a quiet minute, and /nex alerts lets admins mute messages
 * until they disconnect.
 */
package com.lanleria.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.slf4j.Logger;

@Plugin(
        id = "nexac-velocity",
        name = "NexAC-Velocity",
        version = "1.1.1",
        description = "Native Velocity Automation Macro Protection",
        authors = {"ExampleDev"}
)
public final class NexACVelocity {

    private final ProxyServer server;
    private final Logger logger;

    // Gradient-coloured prefix reused at the start of every alert and command reply.
    private final Component formattedBrand = Component.text()
            .append(Component.text("[", TextColor.color(0x00AEFF)))
            .append(Component.text("N", TextColor.color(0x00FF40)))
            .append(Component.text("e", TextColor.color(0x14EF50)))
            .append(Component.text("x", TextColor.color(0x29DE60)))
            .append(Component.text("A", TextColor.color(0x3DCE70)))
            .append(Component.text("C", TextColor.color(0x51BD80)))
            .append(Component.text("]", TextColor.color(0x00AEFF)))
            .build();

    private final String updateUrl = "https://updates.example/nexaclatestversion/version.txt";

    // Measured in 50 ms ticks, so 3 sets a 150 ms ceiling on cycles worth analysing.
    private int maximumTickSpeedGate = 3;
    // Upper bound, in milliseconds, on the mean absolute deviation that still counts as
    // macro-like.
    private int jitterToleranceMs = 12;
    private boolean excessiveDebugMode = true;

    private boolean autobanEnabled = true;
    // With the default of 3, the third flag within one decay window triggers the ban command.
    private int maxViolationsBeforeBan = 3;
    private String banCommandTemplate = "kick %player% [NexAC] Unfair Advantage";

    private final Map<UUID, Long> lastLoadTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastExplodeTime = new ConcurrentHashMap<>();
    private final Map<UUID, List<Long>> actionMsHistory = new ConcurrentHashMap<>();

    // Maps a suspect to the time of their latest flag; it is changed only inside the synchronized
    // methods, together with violationTrackers.
    private final Map<UUID, Long> watchlistSuspects = new LinkedHashMap<>();
    private final long suspectDecayWindowMs = 60000L;

    private final Map<UUID, Integer> violationTrackers = new HashMap<>();

    // A missing entry means alerts are on, so admins receive messages until they toggle them off.
    private final Map<UUID, Boolean> alertStatusTrackers = new ConcurrentHashMap<>();

    @Inject
    public NexACVelocity(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("nex").build(),
                new NexCommand()
        );

        // Runs every 20 seconds, so a count is cleared between 60 and 80 seconds after the last
        // flag.
        server.getScheduler().buildTask(this, this::runWatchlistDecayCycle)
                .repeat(20, TimeUnit.SECONDS)
                .schedule();

        registerPacketInterceptors();
        logger.info("NexAC Running.");
    }

    private void registerPacketInterceptors() {
        server.getEventManager().register(this, Object.class, subscription -> {});
    }

    public void recordLoadAction(Player player) {
        lastLoadTime.put(player.getUniqueId(), System.currentTimeMillis());
    }

    // The explode time is stored before the check, which then measures against the latest load.
    public void recordExplodeAction(Player player) {
        lastExplodeTime.put(player.getUniqueId(), System.currentTimeMillis());
        checkAutomationMacro(player);
    }

    private void checkAutomationMacro(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // A player with no recorded load is ignored.
        if (!lastExplodeTime.containsKey(uuid) || !lastLoadTime.containsKey(uuid)) return;

        long loadMs = lastLoadTime.getOrDefault(uuid, 0L);
        if (loadMs == 0L) return;

        // For example, a load at 1000 ms and an explode at 1100 ms give a 100 ms cycle.
        long cycleDurationMs = now - loadMs;

        // Slower cycles, such as 200 ms against the 150 ms gate, return before reaching the
        // history, so it holds only fast cycles.
        if (cycleDurationMs > (maximumTickSpeedGate * 50L)) return;

        // Cycles of 5 ms or less are flagged at once without pattern analysis.
        if (cycleDurationMs <= 5L) {
            executeViolationLogic(player, "Packet Injection (Zero-Tick)");
            return;
        }

        // Keep the last five cycle durations for pattern analysis
        List<Long> history = actionMsHistory.computeIfAbsent(uuid, k -> new ArrayList<>());
        history.add(cycleDurationMs);
        // Dropping the oldest entry keeps a sliding window of the five latest fast cycles.
        if (history.size() > 5) history.remove(0);

        // At least four samples are needed before the uniformity test runs.
        if (history.size() >= 4) {
            long total = 0;
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;

            for (long ms : history) {
                total += ms;
                if (ms < min) min = ms;
                if (ms > max) max = ms;
            }

            // Integer division: for [100, 105, 98, 102], the total 405 gives an average of 101,
            // deviations 1+4+3+1=9 give an average deviation of 2, and the spread is 7, so the
            // player is flagged.
            long average = total / history.size();
            long totalDeviation = 0;

            for (long ms : history) {
                totalDeviation += Math.abs(ms - average);
            }
            long averageDeviation = totalDeviation / history.size();

            // Spread catches a single outlier that the averaged deviation might hide.
            long macroSpread = max - min;

            // Timings too uniform to be human input are flagged as a macro
            if (averageDeviation <= jitterToleranceMs && macroSpread < 40L) {
                executeViolationLogic(player, "Sequence Macro (Pattern Match)");
            } else {
                // When the test fails, for example with [60, 140, 90, 120] (average 102, deviation
                // 27), admins get the figures only in debug mode.
                if (excessiveDebugMode) {
                    sendAdminDebug(player.getUsername(), averageDeviation, macroSpread);
                }
            }
        }
    }

    private synchronized void executeViolationLogic(Player player, String checkName) {
        UUID uuid = player.getUniqueId();

        // Clearing the history means the next pattern verdict needs four fresh cycles, so one
        // burst is not flagged again on every following explode.
        actionMsHistory.remove(uuid);
        watchlistSuspects.put(uuid, System.currentTimeMillis());
        // The count grows until the decay cycle removes it together with the watchlist entry.
        int currentVL = violationTrackers.getOrDefault(uuid, 0) + 1;
        violationTrackers.put(uuid, currentVL);

        Component alertMessage = Component.text()
                .append(formattedBrand)
                .append(Component.text(" Flags ", TextColor.color(0x00AEFF)))
                .append(Component.text(player.getUsername(), NamedTextColor.GRAY))
                .append(Component.text(" failed " + checkName + " ", NamedTextColor.RED))
                .append(Component.text("[VL: " + currentVL + "/" + maxViolationsBeforeBan + "]", TextColor.color(0xFFAA00)))
                .build();

        for (Player onlinePlayer : server.getAllPlayers()) {
            if (onlinePlayer.hasPermission("nex.admin")) {
                // Admins who never ran the toggle are treated as opted in.
                boolean alertsEnabled = alertStatusTrackers.getOrDefault(onlinePlayer.getUniqueId(), true);
                if (alertsEnabled) {
                    onlinePlayer.sendMessage(alertMessage);
                }
            }
        }

        if (autobanEnabled && currentVL >= maxViolationsBeforeBan) {
            // For example, player Steve yields "kick Steve [NexAC] Unfair Advantage", run from the
            // console asynchronously.
            String executedCommand = banCommandTemplate.replace("%player%", player.getUsername());
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), executedCommand);
        }
    }

    private void sendAdminDebug(String playerName, long avgDeviation, long macroSpread) {
        Component debugMsg = Component.text()
                .append(Component.text(" » ", NamedTextColor.DARK_GRAY))
                .append(Component.text("Human Jitter Verified: ", TextColor.color(0x00FF40)))
                .append(Component.text(playerName, NamedTextColor.WHITE))
                .append(Component.text(" (" + avgDeviation + "ms dev / " + macroSpread + "ms spread)", NamedTextColor.DARK_GRAY))
                .build();

        for (Player onlinePlayer : server.getAllPlayers()) {
            if (onlinePlayer.hasPermission("nex.admin")) {
                boolean alertsEnabled = alertStatusTrackers.getOrDefault(onlinePlayer.getUniqueId(), true);
                if (alertsEnabled) {
                    onlinePlayer.sendMessage(debugMsg);
                }
            }
        }
    }

    // Synchronized with executeViolationLogic because both mutate the non-concurrent watchlist and
    // violation maps.
    private synchronized void runWatchlistDecayCycle() {
        long now = System.currentTimeMillis();
        watchlistSuspects.entrySet().removeIf(entry -> {
            // A flag at time t expires once now - t reaches 60000 ms; removing the violation count
            // here resets the player to zero.
            if (now - entry.getValue() >= suspectDecayWindowMs) {
                violationTrackers.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    @Subscribe
    public void onPlayerLeave(DisconnectEvent event) {
        // Only the alert preference is dropped, so a muted admin is opted back in after
        // reconnecting; timing and violation entries remain until decay or overwrite.
        alertStatusTrackers.remove(event.getPlayer().getUniqueId());
    }

    private class NexCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            // The alert toggle is stored per player UUID, so a console source has nothing to
            // toggle.
            if (!(source instanceof Player)) {
                source.sendMessage(Component.text("Only players can run this script.", NamedTextColor.RED));
                return;
            }

            Player player = (Player) source;

            // The subcommand match ignores case; any other argument, or none, falls through to the
            // usage line.
            if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
                if (!player.hasPermission("nex.admin")) {
                    player.sendMessage(Component.text("Insufficient privileges.", NamedTextColor.RED));
                    return;
                }

                // Reads with the same opted-in default as the broadcasters, so the first toggle
                // turns alerts off.
                boolean currentSetting = alertStatusTrackers.getOrDefault(player.getUniqueId(), true);
                boolean newSetting = !currentSetting;
                alertStatusTrackers.put(player.getUniqueId(), newSetting);

                if (newSetting) {
                    player.sendMessage(Component.text().append(formattedBrand).append(Component.text(" Alerts toggled ON.", NamedTextColor.GREEN)).build());
                } else {
                    player.sendMessage(Component.text().append(formattedBrand).append(Component.text(" Alerts toggled OFF.", NamedTextColor.RED)).build());
                }
                return;
            }

            player.sendMessage(Component.text().append(formattedBrand).append(Component.text(" Usage: /nex [alerts]", NamedTextColor.GRAY)).build());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            String[] args = invocation.arguments();
            // Suggests the single subcommand only while the first argument is being typed.
            if (args.length == 1) return List.of("alerts");
            return Collections.emptyList();
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // Velocity uses this result to decide whether the source may run or see /nex at all.
            return invocation.source().hasPermission("nex.admin");
        }
    }
}
