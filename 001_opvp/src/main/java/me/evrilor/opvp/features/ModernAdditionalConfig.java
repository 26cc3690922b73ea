/*
 * Holds three boolean feature toggles read from additional_config.yml in the plugin data folder,
 * kept in a static YamlConfiguration that readers copy to a local without locking. install sets
 * the owner and file and then calls reload, which re-reads the file, adds any missing keys with
 * their defaults and saves when something was added or the file is absent. The getters fall back
 * to those same defaults while nothing is loaded yet.
 */
package me.evrilor.opvp.features;

import java.io.File;
import java.io.IOException;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class ModernAdditionalConfig {
    private static volatile OpvpPlugin plugin;
    /**
     * Replaced as a whole only after every default has been filled in, so a reader copying it into
     * a local sees either the old or the complete new config.
     */
    private static volatile YamlConfiguration config;
    private static File file;

    private ModernAdditionalConfig() {
    }

    public static synchronized void install(OpvpPlugin owner) {
        plugin = owner;
        file = new File(owner.getDataFolder(), "additional_config.yml");
        reload(owner);
    }

    /**
     * When called before install, it takes plugin and file from this owner; once they are set, a
     * different owner does not replace them.
     */
    public static synchronized void reload(OpvpPlugin owner) {
        if (plugin == null) {
            plugin = owner;
        }
        if (file == null) {
            file = new File(owner.getDataFolder(), "additional_config.yml");
        }

        YamlConfiguration next = YamlConfiguration.loadConfiguration(file);
        boolean changed = false;

        // Passing true ignores configuration defaults, so only keys actually present in the file
        // count as present.
        if (!next.contains("combat-mode-indicators.ActionBar", true)) {
            next.set("combat-mode-indicators.ActionBar", false);
            changed = true;
        }
        if (!next.contains("combat-mode-indicators.BossBar", true)) {
            next.set("combat-mode-indicators.BossBar", true);
            changed = true;
        }
        if (!next.contains("group_fights.Enabled", true)) {
            next.set("group_fights.Enabled", true);
            changed = true;
        }

        // Published before the save, so a failed write still leaves the loaded values in effect;
        // the IOException is only logged.
        config = next;
        // Write the file back when defaults were added or it does not exist yet
        if (changed || !file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                next.save(file);
            } catch (IOException ex) {
                owner.getLogger().warning("Could not save additional_config.yml: " + ex.getMessage());
            }
        }
    }

    public static boolean actionBar() {
        YamlConfiguration current = config;
        return current != null ? current.getBoolean("combat-mode-indicators.ActionBar", false) : false;
    }

    public static boolean bossBar() {
        YamlConfiguration current = config;
        // With no config loaded this returns true, while actionBar returns false, matching the
        // defaults that reload writes.
        return current == null || current.getBoolean("combat-mode-indicators.BossBar", true);
    }

    public static boolean groupFights() {
        YamlConfiguration current = config;
        return current == null || current.getBoolean("group_fights.Enabled", true);
    }

    public static void sendActionBar(Player player, String message) {
        if (!actionBar()) {
            return;
        }
        player.sendActionBar(message);
    }
}
