/*
 * Registers the two rival settings as defaults, rivals enabled and a limit of 5 per player, and
 * writes them into the config file only when the file itself lacks either key.
 */
package me.evrilor.opvp;

import org.bukkit.configuration.file.FileConfiguration;

/** Adds the rival settings to config files written before rivals existed. */
public final class RivalConfigDefaults {
    public static final String ENABLE_RIVALS = "commands.EnableRivals";
    public static final String MAX_RIVALS = "commands.MaxRivalsPerPlayer";

    private RivalConfigDefaults() {}

    public static void apply(OpvpPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        config.addDefault(ENABLE_RIVALS, Boolean.TRUE);
        config.addDefault(MAX_RIVALS, Integer.valueOf(5));
        // The true flag makes contains ignore the defaults just added, so only values read from
        // the file are checked.
        if (!config.contains(ENABLE_RIVALS, true) || !config.contains(MAX_RIVALS, true)) {
            config.options().copyDefaults(true);
            plugin.saveConfig();
        }
    }
}
