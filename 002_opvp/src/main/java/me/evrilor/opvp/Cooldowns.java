/*
 * Converts configured cooldown and combat durations from seconds to milliseconds, looking up the
 * plugin registered as "opvp" on every call.
 */
package me.evrilor.opvp;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Cooldowns {

    public static JavaPlugin plugin() {
        return (JavaPlugin) Bukkit.getPluginManager().getPlugin("opvp");
    }

    public static long pvpMillis() {
        // Negative values clamp to zero: 30 seconds gives 30000 ms, and -5 gives 0.
        return Math.max(0, plugin().getConfig().getLong("cooldowns.pvp-change-seconds", 30)) * 1000L;
    }

    public static long dropsMillis() {
        return Math.max(0, plugin().getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60)) * 1000L;
    }

    public static long combatMillis() {
        return Math.max(0, plugin().getConfig().getLong("CombatModeSeconds", 15)) * 1000L;
    }
}
