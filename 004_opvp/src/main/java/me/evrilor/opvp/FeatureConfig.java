/*
 * Writes default values into the plugin config for four feature keys that are absent, and calls
 * saveConfig only when at least one key was added. Existing values, including false, are never
 * overwritten.
 */
package me.evrilor.opvp;

public final class FeatureConfig {
    private FeatureConfig() {
    }

    public static void ensure(OpvpPlugin plugin) {
        boolean changed = false;
        // contains tests presence, not truth, so an admin's explicit false is kept.
        if (!plugin.getConfig().contains("clans.EnableClanTags")) {
            plugin.getConfig().set("clans.EnableClanTags", true);
            changed = true;
        }
        if (!plugin.getConfig().contains("clans.EnableColoredTags")) {
            plugin.getConfig().set("clans.EnableColoredTags", true);
            changed = true;
        }
        if (!plugin.getConfig().contains("clans.ChatTagFormat")) {
            plugin.getConfig().set("clans.ChatTagFormat", "[tag] ");
            changed = true;
        }
        if (!plugin.getConfig().contains("commands.EnableGlobalPVPDrops")) {
            plugin.getConfig().set("commands.EnableGlobalPVPDrops", true);
            changed = true;
        }
        // Skipping the save when nothing changed avoids rewriting the config file on every install
        // or reload.
        if (changed) {
            plugin.saveConfig();
        }
    }
}
