/*
 * Checks PlayerLagData's burst window, score cap and decay and level choice, and
 * RollingLongWindow's variance, with timestamps passed in rather than read from a clock.
 */
package pl.eldelia.antifakelag.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerLagDataTest {
    private final PlayerLagData data = new PlayerLagData(UUID.randomUUID());

    @Test
    void burstWindowCountsInclusiveAndScoresOncePerWindow() {
        data.recordMovement(1000L, 200L);
        data.markBurstScored();
        data.markPostKeepAliveBurstScored();
        data.recordMovement(1100L, 200L);
        data.recordMovement(1200L, 200L);
        assertEquals(3, data.burstCount());
        assertFalse(data.canScoreBurst() || data.canScorePostKeepAliveBurst());
        // 1200 is exactly 200 after 1000 and still counted, making 3; 1401 falls outside, so a new
        // window starts at 1 and both scored marks reset.
        data.recordMovement(1401L, 200L);
        assertEquals(1, data.burstCount());
        assertTrue(data.canScoreBurst() && data.canScorePostKeepAliveBurst());
    }

    @Test
    void scoreIsCappedAndDecaysToZeroWithReasonNone() {
        // 70 is cut to the 60 cap; adding 0 leaves the reason "burst".
        data.addScore(70.0D, 60.0D, "burst");
        data.addScore(0.0D, 60.0D, "ignored");
        assertEquals(60.0D, data.score());
        assertEquals("burst", data.lastReason());
        data.decay(59.0D);
        assertEquals("burst", data.lastReason());
        // 59 left 1.0 with the reason kept; 5 more floors at 0.0 and resets the reason to none.
        data.decay(5.0D);
        assertEquals(0.0D, data.score());
        assertEquals("none", data.lastReason());
    }

    @Test
    void levelPrefersSevereWhenBothThresholdsAreMet() {
        data.addScore(20.0D, 100.0D, "burst");
        // Thresholds are inclusive: 20 meets 20 but not 20.1, and when both are met the severe
        // level wins.
        assertEquals(PlayerLagData.Level.SUSPICIOUS, data.level(20.0D, 60.0D));
        assertEquals(PlayerLagData.Level.NORMAL, data.level(20.1D, 60.0D));
        assertEquals(PlayerLagData.Level.FAKE_LAG_SUSPECT, data.level(10.0D, 20.0D));
    }

    @Test
    void varianceIsPopulationVarianceOfTheLastSamplesFromFour() {
        RollingLongWindow window = new RollingLongWindow(2);
        window.add(10L);
        window.add(20L);
        window.add(30L);
        // Three samples still give 0.0.
        assertEquals(0.0D, window.variance());
        window.add(40L);
        // 10, 20, 30, 40: mean 25, squared gaps 225 + 25 + 25 + 225 = 500, divided by 4 gives 125.
        assertEquals(125.0D, window.variance());
        window.add(50L);
        // 20 through 50 also gives 125, so the oldest sample was dropped.
        assertEquals(125.0D, window.variance());
    }
}
