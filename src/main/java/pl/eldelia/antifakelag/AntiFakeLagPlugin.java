/*
 * Bukkit plugin entry point that loads settings, checks the server version and ProtocolLib, then
 * hands packet watching to a FakeLagDetector. It also runs two repeating main-thread timers, one
 * for score decay and one for stale-data cleanup. On reload the settings record is replaced whole
 * and pushed into the detector, then both timers are cancelled and restarted so the cleanup period
 * follows the new value. The detector calls alert back when a player's level rises or stays at
 * FAKE_LAG_SUSPECT past its cooldown. alert sends the event to the console, to permitted online
 * players and to configured console commands, and one command with reload, debug and status
 * subcommands reads the detector's per-player data.
 */
package pl.eldelia.antifakelag;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import pl.eldelia.antifakelag.config.AntiFakeLagConfig;
import pl.eldelia.antifakelag.detector.FakeLagDetector;
import pl.eldelia.antifakelag.player.PlayerLagData;
import pl.eldelia.antifakelag.version.ServerVersion;

public final class AntiFakeLagPlugin extends JavaPlugin implements TabExecutor {
    private AntiFakeLagConfig settings;
    private FakeLagDetector detector;
    private BukkitTask decayTask;
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the reload below always has a
        // file to read.
        saveDefaultConfig();
        // Settings are loaded before any early return so that detector construction and startTasks
        // have a record to read.
        reloadLocalConfig();

        ServerVersion version = new ServerVersion();
        // Disabling and returning here happens before any listener or timer exists, which is why
        // onDisable checks each field for null.
        if (!version.isSupportedRange()) {
            getLogger().severe("This AntiFakeLag build supports only Minecraft 1.21.0 through 1.21.4. Detected: " + version.displayName());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The check goes by plugin name, and ProtocolLibrary is touched only after it passes.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            getLogger().severe("ProtocolLib is required. Disabling AntiFakeLag.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        // The detector starts with the same settings record; later changes reach it only through
        // updateConfig.
        detector = new FakeLagDetector(this, protocolManager, settings, version);
        detector.register();

        getCommand("antifakelag").setExecutor(this);
        getCommand("antifakelag").setTabCompleter(this);

        startTasks();
        getLogger().info("AntiFakeLag " + getDescription().getVersion() + " enabled for " + Bukkit.getVersion());
    }

    @Override
    public void onDisable() {
        // Each field may still be null when onEnable returned early, so every cleanup step is
        // guarded.
        if (decayTask != null) decayTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
        if (detector != null) detector.unregister();
    }

    private void reloadLocalConfig() {
        reloadConfig();
        settings = AntiFakeLagConfig.from(getConfig());
    }

    private void startTasks() {
        // A 20-tick period is about one second at normal tick rate, so decayPerSecond is applied
        // once per run, starting one second after enable.
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> detector.tickDecay(System.currentTimeMillis()), 20L, 20L);
        // Seconds become ticks with a floor of 20, so a zero or negative setting still gives a
        // one-second period; the default 180 gives 3600 ticks.
        long cleanupTicks = Math.max(20L, settings.cleanupInactiveSeconds() * 20L);
        cleanupTask = Bukkit.getScheduler().runTaskTimer(this, () -> detector.cleanup(System.currentTimeMillis()), cleanupTicks, cleanupTicks);
    }

    /**
     * Reached on the main thread through the detector's scheduled task; the score is shown with
     * one decimal and a dot regardless of server locale, so 23.456 becomes "23.5".
     */
    public void alert(Player player, double score, PlayerLagData.Level level, String reason) {
        String scoreText = String.format(Locale.US, "%.1f", score);
        if (settings.consoleLog()) {
            getLogger().warning(player.getName() + " is " + level + " (score " + scoreText + "): " + reason);
        }

        if (settings.adminAlert()) {
            // Placeholders are filled in alertMessage before the prefix is added and the & colour
            // codes are translated over the whole string.
            String msg = color(settings.prefix() + settings.alertMessage()
                    .replace("%player%", player.getName())
                    .replace("%score%", scoreText)
                    .replace("%level%", level.name())
                    .replace("%reason%", reason));
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("antifakelag.alert")) admin.sendMessage(msg);
            }
        }

        if (settings.commandEnabled()) {
            // Each configured command runs as the console, with the same placeholders as the chat
            // alert; an empty list sends nothing.
            for (String command : settings.commands()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                        .replace("%player%", player.getName())
                        .replace("%score%", scoreText)
                        .replace("%level%", level.name())
                        .replace("%reason%", reason));
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Tab completion checks the same permission, so players without it see neither output nor
        // suggestions.
        if (!sender.hasPermission("antifakelag.command")) {
            sender.sendMessage(color(settings.prefix() + settings.noPermissionMessage()));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(color(settings.prefix() + "&7Use /" + label + " <reload|debug|status> [player]"));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Order matters: the file is reread, the new record is pushed to the detector so sample
        // buffers resize, and only then are the timers restarted so the cleanup period uses the
        // new value.
        if ("reload".equals(sub)) {
            reloadLocalConfig();
            detector.updateConfig(settings);
            if (decayTask != null) decayTask.cancel();
            if (cleanupTask != null) cleanupTask.cancel();
            startTasks();
            sender.sendMessage(color(settings.prefix() + settings.reloadedMessage()));
            return true;
        }

        // Any subcommand other than debug or status, or either of those without a player name,
        // falls back to the usage line.
        if (!("debug".equals(sub) || "status".equals(sub)) || args.length < 2) {
            sender.sendMessage(color(settings.prefix() + "&7Use /" + label + " <reload|debug|status> [player]"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(color(settings.prefix() + settings.playerNotFoundMessage()));
            return true;
        }

        Optional<PlayerLagData> dataOptional = detector.data(target.getUniqueId());
        if (dataOptional.isEmpty()) {
            // An online player with no tracked entry (no packets counted yet, bypassed, detection
            // disabled, or removed by cleanup) is shown a fresh, unstored data object, so the
            // output reads as zero score rather than an error.
            sender.sendMessage(formatStatus(target, new PlayerLagData(target.getUniqueId()), sub));
            return true;
        }

        sender.sendMessage(formatStatus(target, dataOptional.get(), sub));
        return true;
    }

    private String formatStatus(Player target, PlayerLagData data, String sub) {
        // The level is computed at display time from the current thresholds, so a reload changes
        // what status reports for an unchanged score.
        PlayerLagData.Level level = data.level(settings.suspiciousThreshold(), settings.severeThreshold());
        String score = String.format(Locale.US, "%.1f", data.score());

        if ("debug".equals(sub)) {
            String header = color(settings.prefix() + settings.debugHeaderMessage().replace("%player%", target.getName()));
            String line = settings.debugLineMessage()
                    .replace("%score%", score)
                    .replace("%level%", level.name())
                    .replace("%gap%", Long.toString(data.lastMovementGapMs()))
                    .replace("%burst%", Integer.toString(data.lastBurstCount()))
                    .replace("%variance%", String.format(Locale.US, "%.1f", data.lastVariance()))
                    .replace("%reason%", data.lastReason());
            // Header and line each get the prefix and are joined with a newline, so the sender
            // sees two chat lines.
            return header + "\n" + color(settings.prefix() + line);
        }

        return color(settings.prefix() + settings.statusMessage()
                .replace("%player%", target.getName())
                .replace("%score%", score)
                .replace("%level%", level.name())
                .replace("%reason%", data.lastReason()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("antifakelag.command")) return Collections.emptyList();
        // Only the first argument is completed from the fixed subcommands; the second is completed
        // from online player names, and only for debug or status.
        if (args.length == 1) return filter(List.of("reload", "debug", "status"), args[0]);
        if (args.length == 2 && ("debug".equalsIgnoreCase(args[0]) || "status".equalsIgnoreCase(args[0]))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return filter(names, args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps each value's original casing and order; an empty
     * prefix returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }

    /**
     * Turns & colour codes into Bukkit's colour markers; used on every message the plugin sends.
     */
    private String color(String input) {
        return ChatColor.translateAlternateColorCodes('&', input);
    }
}
