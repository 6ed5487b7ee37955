/*
 * Keeps one player's timing state for fake-lag detection: movement packets feed a rolling window
 * of inter-packet intervals and a burst counter, keep-alives stamp their own time, and a capped
 * suspicion score rises through addScore and falls through decay. The caller reads the variance,
 * burst fields and level, and uses the can/mark pairs to score each burst kind or alert or act
 * only once per window or cooldown. All times are caller-supplied longs compared as milliseconds,
 * and no method synchronizes.
 */
package pl.eldelia.antifakelag.player;

import java.util.UUID;

public final class PlayerLagData {
    private final UUID playerId;
    /**
     * Holds the most recent movement intervals; resizeSamples swaps in an empty window, so any
     * intervals already collected are dropped.
     */
    private RollingLongWindow intervals = new RollingLongWindow(30);
    private double score;
    private long lastMovementAt;
    private long lastPacketAt;
    private long lastKeepAliveAt;
    private long lastVarianceAlertAt;
    private long lastActionAt;
    private long lastMovementGapMs;
    private long burstGapMs;
    private int burstCount;
    private int lastBurstCount;
    private long burstWindowStartedAt;
    private boolean burstScored;
    private boolean postKeepAliveBurstScored;
    private double lastVariance;
    private String lastReason = "none";

    public PlayerLagData(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public void resizeSamples(int sampleSize) {
        this.intervals = new RollingLongWindow(sampleSize);
    }

    public void recordMovement(long now, long burstWindowMs) {
        this.lastPacketAt = now;
        // The first movement has no predecessor, so its gap is 0, and that 0 becomes burstGapMs if
        // it opens a window.
        long gap = this.lastMovementAt > 0L ? now - this.lastMovementAt : 0L;
        if (this.lastMovementAt > 0L) {
            long interval = now - this.lastMovementAt;
            // Negative gaps and gaps of 10 seconds or more stay out of the variance sample, but
            // lastMovementAt still advances below, so the next interval is measured from this
            // packet.
            if (interval >= 0L && interval < 10_000L) {
                this.intervals.add(interval);
                this.lastMovementGapMs = interval;
            }
        }
        this.lastMovementAt = now;

        // A packet later than burstWindowMs after the window start opens a new window. With 200
        // ms, packets at 0, 100 and 200 count 3, and one at 201 restarts at 1. Both scored flags
        // reset, so each burst kind scores at most once per window. The gap before the opening
        // packet is kept as the gap that the burst follows.
        if (this.burstWindowStartedAt == 0L || now - this.burstWindowStartedAt > burstWindowMs) {
            this.burstWindowStartedAt = now;
            this.burstGapMs = gap;
            this.burstCount = 1;
            this.burstScored = false;
            this.postKeepAliveBurstScored = false;
        } else {
            this.burstCount++;
        }
        // Mirrors burstCount at the moment of each movement.
        this.lastBurstCount = this.burstCount;
    }

    public void recordKeepAlive(long now) {
        this.lastPacketAt = now;
        this.lastKeepAliveAt = now;
    }

    public void addScore(double amount, double maxScore, String reason) {
        if (amount <= 0.0D) {
            return;
        }
        // The score is clamped at maxScore: with score 9, amount 3 and max 10 it becomes 10, and
        // the reason is replaced even when the clamp absorbs the whole amount.
        this.score = Math.min(maxScore, this.score + amount);
        this.lastReason = reason;
    }

    public void decay(double amount) {
        if (amount <= 0.0D || this.score <= 0.0D) {
            return;
        }
        this.score = Math.max(0.0D, this.score - amount);
        // The reason clears only when decay brings the score exactly to 0, so a partly decayed
        // score keeps the last reason.
        if (this.score == 0.0D) {
            this.lastReason = "none";
        }
    }

    public Level level(double suspiciousThreshold, double severeThreshold) {
        // The severe threshold is tested first, so a score at or above both thresholds reports
        // FAKE_LAG_SUSPECT.
        if (this.score >= severeThreshold) {
            return Level.FAKE_LAG_SUSPECT;
        }
        if (this.score >= suspiciousThreshold) {
            return Level.SUSPICIOUS;
        }
        return Level.NORMAL;
    }

    public double intervalVariance() {
        // Recomputes over the whole window on each call and caches the result for lastVariance.
        this.lastVariance = this.intervals.variance();
        return this.lastVariance;
    }

    public boolean canVarianceAlert(long now, long cooldownMs) {
        // The alert time starts at 0, so the first check passes whenever now is at least
        // cooldownMs.
        return now - this.lastVarianceAlertAt >= cooldownMs;
    }

    public void markVarianceAlert(long now) {
        this.lastVarianceAlertAt = now;
    }

    public boolean canAction(long now, long cooldownMs) {
        return now - this.lastActionAt >= cooldownMs;
    }

    public void markAction(long now) {
        this.lastActionAt = now;
    }

    public boolean canScoreBurst() {
        // Cleared by recordMovement whenever a new burst window opens, so a burst is scored at
        // most once per window.
        return !this.burstScored;
    }

    public void markBurstScored() {
        this.burstScored = true;
    }

    public boolean canScorePostKeepAliveBurst() {
        return !this.postKeepAliveBurstScored;
    }

    public void markPostKeepAliveBurstScored() {
        this.postKeepAliveBurstScored = true;
    }

    public double score() {
        return this.score;
    }

    public long lastMovementAt() {
        return this.lastMovementAt;
    }

    public long lastPacketAt() {
        return this.lastPacketAt;
    }

    public long lastKeepAliveAt() {
        return this.lastKeepAliveAt;
    }

    public long lastMovementGapMs() {
        return this.lastMovementGapMs;
    }

    public long burstGapMs() {
        return this.burstGapMs;
    }

    public int burstCount() {
        return this.burstCount;
    }

    public int lastBurstCount() {
        return this.lastBurstCount;
    }

    public double lastVariance() {
        return this.lastVariance;
    }

    public String lastReason() {
        return this.lastReason;
    }

    public enum Level {
        NORMAL,
        SUSPICIOUS,
        FAKE_LAG_SUSPECT
    }
}
