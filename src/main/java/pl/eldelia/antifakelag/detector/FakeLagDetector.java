/*
 * Watches incoming movement and keep-alive packets through ProtocolLib, keeps one PlayerLagData
 * per player UUID, and adds to a capped suspicion score when timing patterns match the configured
 * rules. Packet handlers and the plugin's timers share the player map and the config field, which
 * is why the map is concurrent and the field volatile. Each handler copies config into a local
 * once, so a single packet is judged against one snapshot. score compares the level before and
 * after adding points and schedules plugin.alert on the main thread; tickDecay and cleanup are
 * driven by the plugin's timers.
 */
package pl.eldelia.antifakelag.detector;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.eldelia.antifakelag.AntiFakeLagPlugin;
import pl.eldelia.antifakelag.config.AntiFakeLagConfig;
import pl.eldelia.antifakelag.player.PlayerLagData;
import pl.eldelia.antifakelag.version.ServerVersion;

public final class FakeLagDetector {
    private final AntiFakeLagPlugin plugin;
    private final ProtocolManager protocolManager;
    private final ServerVersion serverVersion;
    /**
     * Entries are created lazily on a player's first non-ignored packet and removed by cleanup or
     * unregister.
     */
    private final Map<UUID, PlayerLagData> playerData = new ConcurrentHashMap<>();
    /**
     * Volatile so a record swapped in by updateConfig is seen by packet threads; readers copy it
     * into a local before use.
     */
    private volatile AntiFakeLagConfig config;
    private PacketAdapter movementListener;
    private PacketAdapter keepAliveListener;

    public FakeLagDetector(AntiFakeLagPlugin plugin, ProtocolManager protocolManager, AntiFakeLagConfig config, ServerVersion serverVersion) {
        this.plugin = plugin;
        this.protocolManager = protocolManager;
        this.config = config;
        this.serverVersion = serverVersion;
    }

    /**
     * Must be called once after construction; unregister removes exactly the two adapters created
     * here.
     */
    public void register() {
        if (!serverVersion.isSupportedRange()) {
            plugin.getLogger().warning("Server version " + serverVersion.displayName() + " is outside the tested 1.16.5-1.21+ range.");
        }

        // MONITOR priority only observes packets; each of the four movement types, including the
        // ground-only FLYING packet, counts as one movement.
        movementListener = new PacketAdapter(plugin, ListenerPriority.MONITOR,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.FLYING) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                handleMovement(event.getPlayer(), System.currentTimeMillis());
            }
        };

        keepAliveListener = new PacketAdapter(plugin, ListenerPriority.MONITOR, PacketType.Play.Client.KEEP_ALIVE) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                handleKeepAlive(event.getPlayer(), event.getPacket(), System.currentTimeMillis());
            }
        };

        protocolManager.addPacketListener(movementListener);
        protocolManager.addPacketListener(keepAliveListener);
    }

    /**
     * Clearing the map drops all scores, so a later register starts every player from nothing.
     */
    public void unregister() {
        if (movementListener != null) protocolManager.removePacketListener(movementListener);
        if (keepAliveListener != null) protocolManager.removePacketListener(keepAliveListener);
        playerData.clear();
    }

    /**
     * Existing players get their sample buffers resized here; players tracked later get the new
     * size through newData.
     */
    public void updateConfig(AntiFakeLagConfig newConfig) {
        this.config = newConfig;
        for (PlayerLagData data : playerData.values()) {
            data.resizeSamples(newConfig.varianceSampleSize());
        }
    }

    public Optional<PlayerLagData> data(UUID uuid) {
        return Optional.ofNullable(playerData.get(uuid));
    }

    private void handleMovement(Player player, long now) {
        AntiFakeLagConfig cfg = config;
        // Returning before computeIfAbsent means disabled detection or a bypassing player never
        // gets a map entry.
        if (!cfg.enabled() || shouldIgnore(player, cfg)) return;

        PlayerLagData data = playerData.computeIfAbsent(player.getUniqueId(), uuid -> newData(uuid, cfg));
        // Read before recording, so a zero value marks this as the player's first tracked
        // movement, and the gap and burst checks are skipped for it.
        long lastMovementAt = data.lastMovementAt();
        data.recordMovement(now, cfg.burstWindowMs());

        if (lastMovementAt > 0L) {
            // The gap before the packet that opened this burst window.
            long gap = data.burstGapMs();

            // Inclusive range: with the defaults 500–1500, a 1200 ms gap qualifies and a 1600 ms
            // gap does not.
            boolean suspiciousGap = gap >= cfg.movementGapMinMs() && gap <= cfg.movementGapMaxMs();
            boolean suspiciousBurst = data.burstCount() >= cfg.burstPackets();

            // Points grow with burst size: with defaults 8 packets, 10 points and 0.85 per extra,
            // an 11-packet burst scores 10 + 3 × 0.85 = 12.55.
            if (suspiciousBurst && data.canScoreBurst()) {
                data.markBurstScored();
                double packetExtra = Math.max(0, data.burstCount() - cfg.burstPackets()) * cfg.burstPacketScore();
                score(player, data, cfg.burstScore() + packetExtra, "movement packet burst: " + data.burstCount() + " packets");
            }

            // Scored once, on the packet that makes the burst.
            if (suspiciousGap && data.burstCount() == cfg.burstPackets()) {
                // With defaults, an 800 ms pause followed by the 8th packet of a burst adds 12
                // points, on top of any burst score above.
                score(player, data, cfg.movementGapScore(), "gap " + gap + "ms followed by burst");
            }
        }

        // The configured threshold is a deviation in ms, so it is squared to compare against the variance.
        double variance = data.intervalVariance();
        // With the default 80 ms threshold, the variance must reach 6400; the reason reports the
        // square root, so a variance of 8100 shows as "90ms".
        if (variance >= (cfg.varianceThreshold() * cfg.varianceThreshold()) && data.canVarianceAlert(now, cfg.varianceCooldownMs())) {
            data.markVarianceAlert(now);
            score(player, data, cfg.varianceScore(), "unstable movement intervals variance=" + Math.round(Math.sqrt(variance)) + "ms");
        }

        long keepAliveAt = data.lastKeepAliveAt();
        // All must hold: a keep-alive arrived within keepAliveMovementGapMs of now, the current
        // burst followed a pause at least that long, the burst has reached burstPackets, and the
        // per-burst gate allows it (default 900 ms for both time checks).
        if (keepAliveAt > 0L
                && now - keepAliveAt <= cfg.keepAliveMovementGapMs()
                && data.burstGapMs() >= cfg.keepAliveMovementGapMs()
                && data.burstCount() >= cfg.burstPackets()
                && data.canScorePostKeepAliveBurst()) {
            data.markPostKeepAliveBurstScored();
            score(player, data, cfg.postKeepAliveBurstScore(), "keepalive continued while movement resumed in burst");
        }
    }

    private void handleKeepAlive(Player player, PacketContainer packet, long now) {
        AntiFakeLagConfig cfg = config;
        if (!cfg.enabled() || shouldIgnore(player, cfg)) return;

        PlayerLagData data = playerData.computeIfAbsent(player.getUniqueId(), uuid -> newData(uuid, cfg));
        data.recordKeepAlive(now);

        long lastMove = data.lastMovementAt();
        // Scores on every keep-alive that arrives after a long enough silence, so with defaults a
        // keep-alive 1000 ms after the last movement adds 4 points each time.
        if (lastMove > 0L && now - lastMove >= cfg.keepAliveMovementGapMs()) {
            score(player, data, cfg.keepAliveScore(), "keepalive received after " + (now - lastMove) + "ms without movement");
        }
    }

    /**
     * Sizes the sample buffer from the same snapshot the calling handler uses.
     */
    private PlayerLagData newData(UUID uuid, AntiFakeLagConfig cfg) {
        PlayerLagData data = new PlayerLagData(uuid);
        data.resizeSamples(cfg.varianceSampleSize());
        return data;
    }

    private void score(Player player, PlayerLagData data, double amount, String reason) {
        AntiFakeLagConfig cfg = config;
        PlayerLagData.Level oldLevel = data.level(cfg.suspiciousThreshold(), cfg.severeThreshold());
        data.addScore(amount, cfg.maxScore(), reason);
        PlayerLagData.Level newLevel = data.level(cfg.suspiciousThreshold(), cfg.severeThreshold());

        long now = System.currentTimeMillis();
        boolean levelRaised = newLevel.ordinal() > oldLevel.ordinal();
        // The cooldown is converted from seconds to milliseconds (default 20 → 20000), so a player
        // already at FAKE_LAG_SUSPECT triggers a repeat action at most once per cooldown.
        boolean sustainedSevere = newLevel == PlayerLagData.Level.FAKE_LAG_SUSPECT && data.canAction(now, cfg.actionCooldownSeconds() * 1000L);

        // markAction runs before scheduling so the cooldown starts at once; the level and reason
        // are captured now, but data.score() is read when the main-thread task runs.
        if ((levelRaised || sustainedSevere) && newLevel != PlayerLagData.Level.NORMAL) {
            data.markAction(now);
            Bukkit.getScheduler().runTask(plugin, () -> plugin.alert(player, data.score(), newLevel, reason));
        }
    }

    public void tickDecay(long now) {
        AntiFakeLagConfig cfg = config;
        double decay = cfg.decayPerSecond();
        for (PlayerLagData data : playerData.values()) {
            // Applied once per timer run, which the plugin schedules every 20 ticks; with the
            // default, each run takes 4 points off every tracked player.
            data.decay(decay);
        }
    }

    public void cleanup(long now) {
        AntiFakeLagConfig cfg = config;
        // The default of 180 seconds becomes 180000 ms.
        long maxInactive = cfg.cleanupInactiveSeconds() * 1000L;
        // Removal goes through the iterator; ConcurrentHashMap iteration tolerates packet handlers
        // adding entries at the same time.
        Iterator<Map.Entry<UUID, PlayerLagData>> iterator = playerData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerLagData> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            PlayerLagData data = entry.getValue();
            boolean offline = player == null || !player.isOnline();
            // An entry whose last-packet time is still zero is removed only when its player is
            // offline.
            boolean inactive = data.lastPacketAt() > 0L && now - data.lastPacketAt() > maxInactive;
            if (offline || inactive) iterator.remove();
        }
    }

    private boolean shouldIgnore(Player player, AntiFakeLagConfig cfg) {
        String permission = cfg.bypassPermission();
        // A null or blank permission turns bypass off for everyone.
        return permission != null && !permission.isBlank() && player.hasPermission(permission);
    }
}
