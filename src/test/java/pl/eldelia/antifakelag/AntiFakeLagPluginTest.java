/*
 * Runs the plugin compiled into target/classes inside a StandInServer and drives it with typed
 * lines such as join, packet, sleep, tab, "as" and antifakelag commands, then asserts on the text
 * in one shared buffer. Each test first calls start or startWith, and start stops any earlier
 * server, so at most one server runs at a time. startWith edits the generated config.yml by text
 * replacement and reloads it before Admin and Steve join. Because the buffer keeps growing across
 * restarts, tests look for substrings or count occurrences rather than compare whole output.
 */
package pl.eldelia.antifakelag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.eldelia.antifakelag.config.AntiFakeLagConfig;
import pl.eldelia.antifakelag.version.ServerVersion;
import standin.StandInServer;

/**
 * Each job of the plugin, run on the stand-in server as typed console lines.
 */
class AntiFakeLagPluginTest {
    /**
     * JUnit gives each test a fresh directory for the plugins folder, so a config.yml written or
     * edited by one test never reaches the next.
     */
    @TempDir
    Path plugins;
    /**
     * Every server in a test prints here with autoflush, and a restart keeps appending, so lines
     * from an earlier start stay visible.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null until the first start; disableRemovesListeners sets it back to null after stopping it
     * by hand, so the AfterEach hook does not stop it again.
     */
    private StandInServer server;

    private Path config() {
        return plugins.resolve("AntiFakeLag/config.yml");
    }

    private void start(String minecraftVersion, boolean protocolLib) throws Exception {
        // A test may restart with another version or without ProtocolLib; both runs write to the
        // same buffer.
        if (server != null) server.stop();
        server = new StandInServer(minecraftVersion, protocolLib, plugins.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        // The path is relative to the working directory, so tests must run from the project root
        // after the main classes are compiled.
        server.load(new File("target/classes"));
        server.start();
    }

    /**
     * Starts the server, then reloads the config with each "from", "to" pair replaced.
     */
    private void startWith(String... replacements) throws Exception {
        start("1.21.4", true);
        String text = Files.readString(config());
        // The arguments must come in from/to pairs, and String.replace changes every occurrence,
        // so a "from" text found twice is replaced twice and one not found changes nothing.
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        Files.writeString(config(), text);
        // Reloading before the joins means both players are tracked under the edited values; Admin
        // gets the command and alert permissions and Steve none.
        run("antifakelag reload", "join Admin antifakelag.command antifakelag.alert", "join Steve");
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) server.run(line);
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Alerts run on the main thread after the packet, so they are waited for.
     */
    private void await(String text) throws InterruptedException {
        // Polls at most 60 times, 50 ms apart, so about 3 seconds before failing with the whole
        // output as the message.
        for (int i = 0; i < 60 && !output().contains(text); i++) Thread.sleep(50);
        assertTrue(output().contains(text), output());
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void enableWritesConfigAndRegistersListeners() throws Exception {
        start("1.21.4", true);
        assertTrue(output().contains("[INFO] [AntiFakeLag] AntiFakeLag 1.0.0 enabled for Stand-in (MC: 1.21.4)"), output());
        // An empty data folder gets the bundled resource copied unchanged, so the two files must
        // match exactly.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config()));
        // ProtocolLibrary keeps one manager for the whole JVM, so this count also includes any
        // listener an earlier test's server left registered.
        assertEquals(2, ProtocolLibrary.getProtocolManager().getPacketListeners().size());
    }

    @Test
    void enableRefusesUnsupportedVersionAndMissingProtocolLib() throws Exception {
        start("1.20.6", true);
        // The plugin disabled itself on 1.20.6, so its command is unknown here.
        run("antifakelag status Steve");
        start("1.21.4", false);
        // The expected text also fixes the order: the SEVERE line comes before the server's own
        // disable line.
        assertTrue(output().contains("[SEVERE] [AntiFakeLag] This AntiFakeLag build supports only Minecraft 1.21.0 through 1.21.4. Detected: 1.20.6\n[INFO] Disabling AntiFakeLag\n"), output());
        assertTrue(output().contains("Unknown command"), output());
        assertTrue(output().contains("[SEVERE] [AntiFakeLag] ProtocolLib is required. Disabling AntiFakeLag.\n[INFO] Disabling AntiFakeLag\n"), output());
        assertFalse(output().contains("enabled for"), output());
    }

    @Test
    void detectScoresBurstsButNotBypassOrDisabledDetection() throws Exception {
        startWith();
        // 8 POSITION packets give Steve 10.0, while Bypass, holding antifakelag.bypass, stays at
        // 0.0 after 20 FLYING packets.
        run("join Bypass antifakelag.bypass", "packet Steve POSITION 8", "packet Bypass FLYING 20", "antifakelag status Steve", "antifakelag status Bypass");
        Files.writeString(config(), Files.readString(config()).replace("enabled: true", "enabled: false"));
        run("antifakelag reload", "sleep 150", "packet Steve LOOK 20", "antifakelag status Steve");
        // Exactly two status lines with 10.0, one before and one after detection was switched off,
        // prove the 20 LOOK packets added nothing; split length minus one counts the occurrences.
        assertEquals(2, output().split("Steve score: 10.0/100 level: NORMAL last reason: movement packet burst: 8 packets").length - 1, output());
        assertTrue(output().contains("Bypass score: 0.0/100 level: NORMAL last reason: none"), output());
    }

    @Test
    void alertWarnsTellsAdminsAndRunsCommands() throws Exception {
        // Every "enabled: false" becomes true, and the empty command list gets one say command
        // using all four placeholders.
        startWith("enabled: false", "enabled: true", "commands: []", "commands: [\"say %player% %level% %score% %reason%\"]");
        // Two bursts of 8, each worth 10.0, reach 20.0, the default suspicious threshold also
        // checked in configFallsBackToDefaultsForMissingKeys.
        run("packet Steve POSITION 8", "sleep 150", "packet Steve POSITION_LOOK 8");
        await("[Steve] [Server] Steve SUSPICIOUS 20.0 movement packet burst: 8 packets");
        assertTrue(output().contains("[WARNING] [AntiFakeLag] Steve is SUSPICIOUS (score 20.0): movement packet burst: 8 packets"), output());
        assertTrue(output().contains("[Admin] [AntiFakeLag] Steve is SUSPICIOUS (score 20.0): movement packet burst: 8 packets"), output());
        // Steve holds no alert permission, so no alert may reach him.
        assertFalse(output().contains("[Steve] [AntiFakeLag]"), output());
    }

    @Test
    void decayClearsScoreAndCleanupForgetsOfflineAndIdlePlayers() throws Exception {
        // Decay rises from 4.0 to 6.0 per second.
        startWith("decay-per-second: 4.0", "decay-per-second: 6.0");
        run("packet Steve POSITION 8", "sleep 1400", "antifakelag status Steve", "sleep 1000", "antifakelag status Steve");
        // 4.0 is 10.0 less one 6.0 step after 1.4 s; one more step floors the score at 0.0 and
        // resets the reason to none.
        assertTrue(output().contains("Steve score: 4.0/100 level: NORMAL last reason: movement packet burst: 8 packets"), output());
        assertTrue(output().contains("Steve score: 0.0/100 level: NORMAL last reason: none"), output());
        // With decay off, a zero score below can only come from forgetting the player; the 180
        // seconds value is cut to 1.
        Files.writeString(config(), Files.readString(config()).replace("decay-per-second: 6.0", "decay-per-second: 0.0").replace("seconds: 180", "seconds: 1"));
        // Clearing the buffer stops the earlier 0.0 status line from satisfying the assertions
        // below.
        output.reset();
        // Steve quits holding 10.0 and rejoins after 1.1 s; Alex stays online but idle for 2.3 s,
        // and both must report 0.0.
        run("antifakelag reload", "join Alex", "packet Steve POSITION 8", "packet Alex POSITION 8", "quit Steve", "sleep 1100");
        run("join Steve", "antifakelag status Steve", "sleep 1200", "antifakelag status Alex");
        assertTrue(output().contains("Steve score: 0.0/100 level: NORMAL last reason: none"), output());
        assertTrue(output().contains("Alex score: 0.0/100 level: NORMAL last reason: none"), output());
    }

    @Test
    void statusShowsScoreLevelAndReason() throws Exception {
        startWith();
        // Lower-case "steve" still finds the player. After 9 packets the reason still says 8, the
        // count when the burst scored; the ninth adds nothing.
        run("antifakelag status steve", "packet Steve POSITION 9", "antifakelag status Steve");
        assertTrue(output().contains("Steve score: 0.0/100 level: NORMAL last reason: none"), output());
        assertTrue(output().contains("Steve score: 10.0/100 level: NORMAL last reason: movement packet burst: 8 packets"), output());
    }

    @Test
    void debugShowsHeaderAndLine() throws Exception {
        startWith();
        run("packet Steve POSITION 9", "antifakelag debug Steve");
        // The live burst count is 9 next to the reason fixed at 8; gap and variance depend on
        // timing, so only their format is matched.
        assertTrue(output().matches("(?s).*\\[AntiFakeLag] Debug for Steve:\n\\[AntiFakeLag] score=10\\.0 level=NORMAL lastMoveGap=\\d+ms burst=9 variance=[\\d.]+ lastReason=movement packet burst: 8 packets\n.*"), output());
    }

    @Test
    void reloadKeepsEditedConfigAndAppliesIt() throws Exception {
        Files.createDirectories(config().getParent());
        // A config holding only a message key exists before start, so enabling must leave it as
        // written.
        Files.writeString(config(), "messages:\n  reloaded: Kept\n");
        start("1.21.4", true);
        assertEquals("messages:\n  reloaded: Kept\n", Files.readString(config()));
        // Only the burst threshold is set to 3; every other detection value falls back to its
        // default.
        Files.writeString(config(), "detection:\n  burst:\n    packets: 3\nmessages:\n  reloaded: Kept\n");
        run("antifakelag reload", "join Steve", "packet Steve POSITION 3", "antifakelag status Steve");
        assertTrue(output().contains("Kept\n"), output());
        assertTrue(output().contains("Steve score: 10.0/100 level: NORMAL last reason: movement packet burst: 3 packets"), output());
    }

    @Test
    void commandErrorsAnswerUsageNoPermissionAndNotFound() throws Exception {
        startWith();
        // No subcommand, an unknown one and debug without a player each get the usage line, an
        // offline name gets not found, and Steve lacks the command permission.
        run("antifakelag", "antifakelag foo", "antifakelag debug", "antifakelag status Nobody", "as Steve antifakelag reload");
        assertEquals(3, output().split("\\[AntiFakeLag] Use /antifakelag <reload\\|debug\\|status> \\[player]").length - 1, output());
        assertTrue(output().contains("[AntiFakeLag] Player not found."), output());
        assertTrue(output().contains("[Steve] [AntiFakeLag] You do not have permission."), output());
    }

    @Test
    void tabCompletesSubcommandsAndPlayers() throws Exception {
        startWith();
        run("tab antifakelag ", "tab antifakelag RE", "tab antifakelag debug st", "as Steve tab antifakelag ");
        // A trailing space completes an empty argument, "RE" matches reload ignoring case, "st"
        // matches Steve, and a sender without permission gets an empty list; endsWith also fixes
        // the order of the four lines.
        assertTrue(output().endsWith("[reload, debug, status]\n[reload]\n[Steve]\n[]\n"), output());
    }

    @Test
    void disableRemovesListeners() throws Exception {
        start("1.21.4", true);
        server.stop();
        server = null;
        // The plugin is disabled before ProtocolLib, and afterwards the shared manager holds no
        // listener.
        assertTrue(output().endsWith("[INFO] Disabling AntiFakeLag\n[INFO] Disabling ProtocolLib\n"), output());
        assertEquals(0, ProtocolLibrary.getProtocolManager().getPacketListeners().size());
    }

    @Test
    void keepAliveScoresOnlyAfterMovementGap() throws Exception {
        startWith();
        // A KEEP_ALIVE right after movement scores nothing; one after 950 ms without movement adds
        // 4.0 with the measured gap in the reason.
        run("packet Steve POSITION", "packet Steve KEEP_ALIVE", "antifakelag status Steve", "sleep 950", "packet Steve KEEP_ALIVE", "antifakelag status Steve");
        assertTrue(output().contains("Steve score: 0.0/100 level: NORMAL last reason: none"), output());
        assertTrue(output().matches("(?s).*Steve score: 4\\.0/100 level: NORMAL last reason: keepalive received after \\d+ms without movement.*"), output());
    }

    @Test
    void alertsOnlyOnLevelRiseOrAfterCooldown() throws Exception {
        // Decay off, thresholds lowered to 10 and 20, cooldown 1 s, and the interval threshold
        // raised so every score step below is a 10.0 burst.
        startWith("decay-per-second: 4.0", "decay-per-second: 0.0", "suspicious-threshold: 20.0", "suspicious-threshold: 10.0",
                "severe-threshold: 60.0", "severe-threshold: 20.0", "action-cooldown-seconds: 20", "action-cooldown-seconds: 1", "interval-ms-threshold: 80.0", "interval-ms-threshold: 1000.0");
        // Trace: 10.0 alerts SUSPICIOUS, 20.0 alerts FAKE_LAG_SUSPECT, 30.0 keeps that level
        // within the cooldown and stays silent; after 1.6 s, 40.0 alerts again once the cooldown
        // has passed.
        for (int burst = 0; burst < 3; burst++) run("packet Steve POSITION 8", "sleep 150");
        run("sleep 1600", "packet Steve POSITION 8");
        await("[Admin] [AntiFakeLag] Steve is FAKE_LAG_SUSPECT (score 40.0)");
        // Three Admin lines in all, one for each alert in the trace above.
        assertEquals(3, output().split("\\[Admin]").length - 1, output());
        assertTrue(output().contains("[Admin] [AntiFakeLag] Steve is SUSPICIOUS (score 10.0)"), output());
        assertTrue(output().contains("[Admin] [AntiFakeLag] Steve is FAKE_LAG_SUSPECT (score 20.0)"), output());
    }

    @Test
    void gapAndKeepAliveFollowedByBurstScore() throws Exception {
        startWith("decay-per-second: 4.0", "decay-per-second: 0.0", "interval-ms-threshold: 80.0", "interval-ms-threshold: 1000.0");
        // With decay off, the gap keepalive adds 4.0 and the burst 10.0, leaving 20.0 of the 34.0
        // for the burst resuming after the keepalive, whose reason is the last.
        run("packet Steve POSITION", "sleep 950", "packet Steve KEEP_ALIVE", "packet Steve POSITION 9", "antifakelag status Steve");
        assertTrue(output().contains("Steve score: 34.0/100 level: SUSPICIOUS last reason: keepalive continued while movement resumed in burst"), output());
    }

    @Test
    void unstableIntervalsScoreOncePerCooldown() throws Exception {
        startWith();
        // Two groups of 3 packets, below the default burst size of 8, with a 300 ms pause between
        // them give uneven gaps; the variance scores 7.0 only once.
        run("packet Steve POSITION 3", "sleep 300", "packet Steve POSITION 3", "antifakelag status Steve");
        assertTrue(output().matches("(?s).*Steve score: 7\\.0/100 level: NORMAL last reason: unstable movement intervals variance=\\d+ms.*"), output());
    }

    @Test
    void configFallsBackToDefaultsForMissingKeys() throws Exception {
        Files.writeString(plugins.resolve("partial.yml"), "score:\n  max: 50\nactions:\n  command:\n    commands: [kick]\n");
        AntiFakeLagConfig partial = AntiFakeLagConfig.from(FileConfiguration.loadConfiguration(plugins.resolve("partial.yml").toFile()));
        // Only score.max and the command list are set; the 20.0 threshold and the disabled command
        // action are defaults.
        assertEquals(List.of(50.0D, 20.0D, false, List.of("kick")), List.of(partial.maxScore(), partial.suspiciousThreshold(), partial.commandEnabled(), partial.commands()));
        AntiFakeLagConfig none = AntiFakeLagConfig.from(FileConfiguration.loadConfiguration(plugins.resolve("missing.yml").toFile()));
        start("1.21.4", true);
        // A config read from a missing file must equal one read from the shipped config.yml, so
        // the shipped file holds exactly the defaults; this relies on AntiFakeLagConfig's equals.
        assertEquals(none, AntiFakeLagConfig.from(FileConfiguration.loadConfiguration(config().toFile())));
    }

    @Test
    void serverVersionSupportsOnly1210Through1214() {
        for (String version : List.of("1.21", "1.21.4", "1.21.5", "1.20.6")) {
            // Constructing the server points Bukkit at it, and new ServerVersion reads that
            // server's version.
            new StandInServer(version, false, plugins.toFile(), System.out);
            ServerVersion read = new ServerVersion();
            // The display name is the matched text, so "1.21" stays "1.21" even though it counts
            // as 1.21.0.
            assertEquals(version, read.displayName());
            assertEquals(version.equals("1.21") || version.equals("1.21.4"), read.isSupportedRange(), version);
        }
    }
}
