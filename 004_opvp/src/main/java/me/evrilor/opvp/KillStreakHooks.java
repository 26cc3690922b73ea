/*
 * Exposes the current kill streak from KillStreakManager as a metric keyed "kill_streak", matched
 * case-insensitively, with English and Polish labels.
 */
package me.evrilor.opvp;

import java.util.UUID;

public final class KillStreakHooks {
    private KillStreakHooks() {
    }

    public static boolean isMetric(String metricKey) {
        return metricKey != null && metricKey.equalsIgnoreCase("kill_streak");
    }

    public static double value(UUID uuid) {
        return KillStreakManager.current(uuid);
    }

    public static String polish(String metricKey) {
        return isMetric(metricKey) ? "seria zabójstw" : null;
    }

    public static String label(boolean polish) {
        return polish ? "seria zabójstw" : "kill streak";
    }
}
