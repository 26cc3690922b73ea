/*
 * Holds one player's PvP counters: total kills with counts per victim, and PvP deaths with counts
 * per killer. copy gives the independent record that saves write and compare against.
 */
package me.evrilor.opvp;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlayerKills {
    volatile int total;
    final Map<UUID, Integer> victims = new ConcurrentHashMap<>();
    volatile int pvpDeaths;
    final Map<UUID, Integer> killers = new ConcurrentHashMap<>();

    void recordKill(UUID victim) {
        total++;
        // Adds 1 to the victim's count, starting it at 1 on that victim's first kill.
        victims.merge(victim, 1, Integer::sum);
    }

    void recordDeath(UUID killer) {
        pvpDeaths++;
        killers.merge(killer, 1, Integer::sum);
    }

    /**
     * Both maps are copied into new maps, so later kills never change a copy that is being saved.
     */
    PlayerKills copy() {
        PlayerKills result = new PlayerKills();
        result.total = total;
        result.victims.putAll(victims);
        result.pvpDeaths = pvpDeaths;
        result.killers.putAll(killers);
        return result;
    }
}
