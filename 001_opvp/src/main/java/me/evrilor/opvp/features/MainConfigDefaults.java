/*
 * Adds item-deposits.UseInventory as true to the plugin config when the key is absent, saving the
 * file only in that case, so values already written are kept.
 */
package me.evrilor.opvp.features;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/** Adds defaults for settings missing from existing config files. */
public final class MainConfigDefaults {
    public static final String DEPOSIT_INVENTORY = "item-deposits.UseInventory";
    private MainConfigDefaults() {}

    public static void apply(OpvpPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        // Passing true to contains ignores default values, so only a key really present in the
        // file counts.
        if (!config.contains(DEPOSIT_INVENTORY, true)) { config.set(DEPOSIT_INVENTORY, Boolean.TRUE); plugin.saveConfig(); }
    }
}
