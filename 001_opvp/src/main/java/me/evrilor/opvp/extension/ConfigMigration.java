/*
 * Adds death-location.enabled = true to config.yml when the loaded configuration lacks it, backing
 * the file up first and deleting the backup only after the saved file is re-read and confirms the
 * value. migrate runs the whole sequence, validOnDisk parses config.yml again apart from the
 * plugin's in-memory configuration, and cleanBackup removes the backup file. An IOException or
 * RuntimeException is logged as a warning and ends the migration, so startup continues with
 * whatever was already saved.
 */
package me.evrilor.opvp.extension;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigMigration {
    private static final String SETTING = "death-location.enabled";
    private static final String BACKUP = "config.yml.before-1.3.0a.bak";

    private ConfigMigration() {
    }

    public static void migrate(JavaPlugin plugin) {
        Logger l = plugin.getLogger();
        try {
            plugin.saveDefaultConfig();
            FileConfiguration cfg = plugin.getConfig();
            File file = new File(plugin.getDataFolder(), "config.yml");
            Path backup = file.toPath().resolveSibling(BACKUP);
            // If death-location holds a plain value, setting a child key under it would replace
            // that value, so the migration stops without touching the file.
            if (cfg.contains("death-location", true) && !cfg.isConfigurationSection("death-location")) {
                l.warning("Cannot migrate death-location.enabled: death-location is not a section."); return;
            }
            // The key is already present, so a backup left by an earlier unverified run is deleted
            // once the disk file holds the same boolean.
            if (cfg.contains(SETTING, true)) {
                if (validOnDisk(file, cfg.getBoolean(SETTING, true))) cleanBackup(backup, l);
                return;
            }
            // The backup is made only once; an existing backup from an unverified earlier run is
            // kept rather than overwritten with the already-modified file.
            if (file.isFile() && !Files.exists(backup)) Files.copy(file.toPath(), backup, StandardCopyOption.COPY_ATTRIBUTES);
            cfg.set(SETTING, Boolean.TRUE);
            plugin.saveConfig();
            if (validOnDisk(file, true)) { cleanBackup(backup, l); l.info("Migrated death-location.enabled in config.yml."); }
            else l.warning("Could not verify death-location.enabled in the saved config. Keeping " + BACKUP + ".");
        } catch (IOException | RuntimeException e) {
            l.warning("Unable to migrate death-location setting: " + e.getMessage());
        }
    }

    private static boolean validOnDisk(File file, boolean expected) {
        if (!file.isFile()) return false;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The default passed is the opposite of expected, so a value that is present but not a
        // boolean reads as !expected and fails the check; for example, expected true with the
        // value "yes" gives false.
        return yaml.isSet(SETTING) && yaml.getBoolean(SETTING, !expected) == expected;
    }

    private static void cleanBackup(Path backup, Logger l) {
        try { if (Files.deleteIfExists(backup)) l.info("Removed temporary config migration backup: " + BACKUP); }
        catch (IOException | SecurityException e) { l.warning("Config migrated successfully, but could not remove " + BACKUP + ": " + e.getMessage()); }
    }
}
