/*
 * Holds a base delay, a delay ceiling and a flag set in final fields, with value equality so
 * instances with equal numbers and equal flag sets compare and hash alike.
 */
package app.scheduler;

import java.util.Set;

public final class ConfigValue {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set flags;

    public ConfigValue(long delta, long maxAllowedDelay, Set flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ConfigValue) {
            ConfigValue other = (ConfigValue) o;
            return delta == other.delta && maxAllowedDelay == other.maxAllowedDelay && flags.equals(other.flags);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, and the three parts are
        // chained with the multiplier 1000003, so the hash covers the same fields equals compares.
        return (((int) (delta ^ delta >>> 32) ^ 1000003) * 1000003
                ^ (int) (maxAllowedDelay >>> 32 ^ maxAllowedDelay)) * 1000003 ^ flags.hashCode();
    }

    @Override
    public final String toString() {
        return "ConfigValue{delta=" + delta + ", maxAllowedDelay=" + maxAllowedDelay + ", flags=" + flags + "}";
    }
}
