/*
 * Computes the wait before a job's next attempt from per-key settings. The key's base delay
 * triples with each attempt and is scaled by a factor. The result is then held between the time
 * left until a start time and the key's ceiling.
 */
package app.scheduler;

import java.util.HashMap;

import m.TransportKey;
import y.Clock;

public final class SchedulerConfig {
    public final Clock clock;
    public final HashMap values;

    public SchedulerConfig(Clock clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }

    public final long computeDelay(TransportKey key, long startTimeMs, int numAttempts) {
        long timeDiff = startTimeMs - clock.millis();
        // If the key has no entry, this is null and reading delta throws NullPointerException.
        ConfigValue config = (ConfigValue) values.get(key);
        long delta = config.delta;
        double randomFactor = getRandomFactor(delta, 10000, numAttempts);
        long delay = (long) (delta * Math.pow(3, numAttempts - 1) * randomFactor);
        // Example: delta 30000 on attempt 3 with factor 1 gives 270000. A start time 400000 ms
        // away raises that to 400000, and a ceiling of 300000 then lowers it to 300000.
        return Math.min(Math.max(delay, timeDiff), config.maxAllowedDelay);
    }

    private static double getRandomFactor(long delta, long maxNumAttempts, int numAttempts) {
        long base = delta > 1 ? delta : 2;
        // On attempt 1 the divisor is log 0, which is negative infinity, so the factor is 1. It is
        // also 1 once base*(n-1) reaches 10000; base 2 on attempt 2 gives log 10000 / log 2, about
        // 13.3.
        return Math.max(1, Math.log(maxNumAttempts) / Math.log(base * (numAttempts - 1)));
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SchedulerConfig) {
            SchedulerConfig other = (SchedulerConfig) o;
            return clock.equals(other.clock) && values.equals(other.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return (clock.hashCode() ^ 1000003) * 1000003 ^ values.hashCode();
    }

    @Override
    public final String toString() {
        return "SchedulerConfig{clock=" + clock + ", values=" + values + "}";
    }
}
