/*
 * Turns configured durations in seconds into milliseconds, reading the live config of the plugin
 * registered as "opvp" on every call. Negative values clamp to zero; for example, a
 * pvp-change-seconds value of 45 gives 45000.
 */
package me.evrilor.opvp;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class Cooldowns {
    private Cooldowns() {}

    private static JavaPlugin plugin() {
        // Returns null if no plugin named "opvp" is registered, which the callers then
        // dereference.
        return (JavaPlugin) Bukkit.getPluginManager().getPlugin("opvp");
    }

    public static long pvpMillis() {
        JavaPlugin p = plugin();
        long secs = p.getConfig().getLong("cooldowns.pvp-change-seconds", 30L);
        return Math.max(0L, secs) * 1000L;
    }

    public static long dropsMillis() {
        JavaPlugin p = plugin();
        long secs = p.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60L);
        return Math.max(0L, secs) * 1000L;
    }

    public static long combatMillis() {
        JavaPlugin p = plugin();
        long secs = p.getConfig().getLong("CombatModeSeconds", 15L);
        return Math.max(0L, secs) * 1000L;
    }
}
