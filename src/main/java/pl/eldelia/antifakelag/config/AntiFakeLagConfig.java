/*
 * Immutable snapshot of every tunable setting, built in one pass from the plugin's YAML
 * configuration, with a hardcoded default for each key so a missing key falls back to that
 * default. The detector holds one record at a time and is handed a new one on reload.
 */
package pl.eldelia.antifakelag.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The canonical constructor is positional, so the component order here must match the argument
 * order in from() exactly; components are grouped as detection rules, score limits, actions and
 * message templates.
 */
public record AntiFakeLagConfig(
        boolean enabled,
        int cleanupInactiveSeconds,
        String bypassPermission,

        long movementGapMinMs,
        long movementGapMaxMs,
        double movementGapScore,

        long burstWindowMs,
        int burstPackets,
        double burstScore,
        double burstPacketScore,

        int varianceSampleSize,
        double varianceThreshold,
        double varianceScore,
        long varianceCooldownMs,

        long keepAliveMovementGapMs,
        double keepAliveScore,
        double postKeepAliveBurstScore,

        double maxScore,
        double decayPerSecond,
        double suspiciousThreshold,
        double severeThreshold,
        int actionCooldownSeconds,

        boolean consoleLog,
        boolean adminAlert,
        boolean commandEnabled,
        List<String> commands,

        String prefix,
        String noPermissionMessage,
        String reloadedMessage,
        String playerNotFoundMessage,
        String statusMessage,
        String debugHeaderMessage,
        String debugLineMessage,
        String alertMessage
) {
    /**
     * The defaults fit together as follows: a 500–1500 ms movement gap, 8 packets inside a 100 ms
     * window, an 80 ms interval spread (compared squared, 6400), and a 900 ms keep-alive gap.
     * Scores are capped at 100 and decay by 4 per second, so a player at the severe threshold of
     * 60 drops below the suspicious threshold of 20 after (60 − 20) / 4 = 10 seconds without new
     * points.
     */
    public static AntiFakeLagConfig from(FileConfiguration config) {
        // Bukkit's getStringList returns an empty list for a missing key, so the command list is
        // never null; the other getters fall back to the default shown beside each key.
        return new AntiFakeLagConfig(
                config.getBoolean("detection.enabled", true),
                config.getInt("detection.cleanup-inactive-seconds", 180),
                config.getString("detection.bypass-permission", "antifakelag.bypass"),

                config.getLong("detection.movement-gap.min-ms", 500L),
                config.getLong("detection.movement-gap.max-ms", 1500L),
                config.getDouble("detection.movement-gap.score", 12.0D),

                config.getLong("detection.burst.window-ms", 100L),
                config.getInt("detection.burst.packets", 8),
                config.getDouble("detection.burst.score", 10.0D),
                config.getDouble("detection.burst.packet-score", 0.85D),

                config.getInt("detection.variance.sample-size", 30),
                config.getDouble("detection.variance.interval-ms-threshold", 80.0D),
                config.getDouble("detection.variance.score", 7.0D),
                config.getLong("detection.variance.cooldown-ms", 1500L),

                config.getLong("detection.keepalive.movement-gap-ms", 900L),
                config.getDouble("detection.keepalive.keepalive-score", 4.0D),
                config.getDouble("detection.keepalive.post-keepalive-burst-score", 8.0D),

                config.getDouble("score.max", 100.0D),
                config.getDouble("score.decay-per-second", 4.0D),
                config.getDouble("score.suspicious-threshold", 20.0D),
                config.getDouble("score.severe-threshold", 60.0D),
                config.getInt("score.action-cooldown-seconds", 20),

                config.getBoolean("actions.console-log", true),
                config.getBoolean("actions.admin-alert", true),
                config.getBoolean("actions.command.enabled", false),
                config.getStringList("actions.command.commands"),

                config.getString("messages.prefix", "&8[&cAntiFakeLag&8]&r "),
                config.getString("messages.no-permission", "&cYou do not have permission."),
                config.getString("messages.reloaded", "&aConfiguration reloaded."),
                config.getString("messages.player-not-found", "&cPlayer not found."),
                config.getString("messages.status", "&7%player% score: &e%score%&7/&e100 &7level: &e%level%&7 last reason: &f%reason%"),
                config.getString("messages.debug-header", "&7Debug for &e%player%&7:"),
                config.getString("messages.debug-line", "&7score=&e%score% &7level=&e%level% &7lastMoveGap=&e%gap%ms &7burst=&e%burst% &7variance=&e%variance% &7lastReason=&f%reason%"),
                config.getString("messages.alert", "&c%player% &7is &c%level% &7(score &e%score%&7): &f%reason%")
        );
    }
}
