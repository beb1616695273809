package com.lanleria.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.proxy.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Starts the plugin in the stand-in proxy and drives it with console lines, reading what players and
// the console are sent.
class NexACVelocityTest {

    private static final String[] EVEN_CYCLE = {"load Bob", "sleep 40", "explode Bob"};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final ProxyServer proxy = new ProxyServer();

    @BeforeEach
    void start() throws Exception {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        proxy.start();
        run("join Alice admin", "join Bob");
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    // Returns all that was printed since the start or the last reset.
    private String run(String... lines) throws Exception {
        for (String line : lines) proxy.handle(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    // Runs the lines again, 20 rounds at most, until the output holds the text: on a busy machine a
    // sleep or a pause can run long, and then a round does not give the timing it aims at.
    private String until(String text, String... lines) throws Exception {
        for (int round = 0; round < 20 && !run().contains(text); round++) run(lines);
        return run();
    }

    @Test
    void alertsToggleOffAndOnAgain() throws Exception {
        run("join Carol admin");
        assertTrue(run("Alice /nex alerts").contains("[Alice] [NexAC] Alerts toggled OFF."));
        String output = until("[Carol] [NexAC] Flags Bob", "load Bob", "explode Bob");
        assertTrue(output.contains("[Carol] [NexAC] Flags Bob"));
        assertFalse(output.contains("[Alice] [NexAC] Flags"));
        assertTrue(run("Alice /nex alerts").contains("[Alice] [NexAC] Alerts toggled ON."));
    }

    @Test
    void usageConsoleAndPlayerWithoutPermission() throws Exception {
        assertEquals(List.of(
                "[Alice] [NexAC] Usage: /nex [alerts]",
                "[Alice] [NexAC] Usage: /nex [alerts]",
                "[console] Only players can run this script.",
                "[Bob] Unknown command: nex alerts"),
                run("Alice /nex", "Alice /nex foo", "/nex", "Bob /nex alerts").lines().toList());
    }

    @Test
    void suggestsAlertsForTheFirstArgumentOnly() throws Exception {
        assertEquals(List.of("[tab] alerts", "[tab] "), run("tab Alice /nex a", "tab Alice /nex alerts ").lines().toList());
    }

    @Test
    void zeroTickAlertsOnlyAdmins() throws Exception {
        String output = until("Zero-Tick", "load Bob", "explode Bob");
        assertTrue(output.contains("[Alice] [NexAC] Flags Bob failed Packet Injection (Zero-Tick) [VL: 1/3]"));
        assertFalse(output.contains("[Bob]"));
    }

    @Test
    void evenCyclesFlagAPatternFromTheFourthSample() throws Exception {
        for (int i = 0; i < 3; i++) run(EVEN_CYCLE);
        assertEquals("", run());
        assertTrue(until("Sequence Macro", EVEN_CYCLE)
                .contains("[Alice] [NexAC] Flags Bob failed Sequence Macro (Pattern Match) [VL: 1/3]"));
    }

    @Test
    void unevenCyclesAreVerifiedAsHuman() throws Exception {
        String output = until("Human Jitter", "load Bob", "sleep 20", "explode Bob", "load Bob", "sleep 120", "explode Bob");
        assertTrue(output.contains("[Alice]  » Human Jitter Verified: Bob ("));
    }

    @Test
    void ignoresAnExplodeWithoutLoadAndCyclesOver150Ms() throws Exception {
        run("explode Bob");
        for (int i = 0; i < 3; i++) run(EVEN_CYCLE);
        // Counted, the long cycle would make a fourth, uneven sample and a Human Jitter line.
        assertEquals("", run("load Bob", "sleep 200", "explode Bob"));
    }

    @Test
    void theThirdViolationRunsTheBanCommand() throws Exception {
        until("[VL: 2/3]", "load Bob", "explode Bob");
        assertFalse(run("sleep 100").contains("kick"));
        until("[VL: 3/3]", "load Bob", "explode Bob");
        String ban = "[console] Unknown command: kick Bob [NexAC] Unfair Advantage";
        assertTrue(until(ban, "sleep 50").contains(ban));
    }

    @Test
    void aSuspectIsForgottenAfterTheDecayWindow() throws Exception {
        until("[VL: 1/3]", "load Bob", "explode Bob");
        // The sweep runs every 20 s, so it forgets the suspect between 60 and 80 s after the violation.
        run("sleep 81000");
        out.reset();
        assertTrue(until("[VL:", "load Bob", "explode Bob").contains("[VL: 1/3]"));
    }

    @Test
    void anAdminWhoLeftAndJoinedAgainGetsAlerts() throws Exception {
        run("Alice /nex alerts", "leave Alice", "join Alice admin");
        assertTrue(until("[Alice] [NexAC] Flags", "load Bob", "explode Bob").contains("[Alice] [NexAC] Flags Bob"));
    }
}
