/*
 * Registers the plugin with bStats and adds four pie charts for the configured language and for
 * whether clans, rivals and bounties are enabled. Any failure is logged as a warning and start
 * returns normally, so the plugin starts without metrics.
 */
package me.evrilor.opvp;

import java.util.logging.Level;

import me.evrilor.opvp.bstats.Metrics;

public final class MetricsManager {

    public static void start(OpvpPlugin plugin) {
        try {
            // bStats plugin id
            Metrics metrics = new Metrics(plugin, 33186);
            // Each supplier reads the config when bStats collects data, so config reloads are
            // reflected; missing keys report en or Enabled.
            metrics.addCustomChart(new Metrics.SimplePie("language", () -> plugin.getConfig().getString("language", "en")));
            metrics.addCustomChart(new Metrics.SimplePie("clans_enabled", () -> plugin.getConfig().getBoolean("commands.EnableClans", true) ? "Enabled" : "Disabled"));
            metrics.addCustomChart(new Metrics.SimplePie("rivals_enabled", () -> plugin.getConfig().getBoolean("commands.EnableRivals", true) ? "Enabled" : "Disabled"));
            metrics.addCustomChart(new Metrics.SimplePie("bounties_enabled", () -> plugin.getConfig().getBoolean("commands.EnableBounties", true) ? "Enabled" : "Disabled"));
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.WARNING, "Could not initialize bStats metrics; opvp will continue normally.", ex);
        }
    }
}
