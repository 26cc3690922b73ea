/*
 * Keeps each player's PvP and PvP-drops toggles in memory, keyed by UUID, and loads them from and
 * saves them to data/playerdata.yml. load must run before the maps reflect disk. Setters mark a
 * dirty flag that consumeDirty reads and clears. Drops queries and updates are bypassed while
 * GlobalPvpDrops reports the feature disabled.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    /**
     * Both defaults are used for players without an entry and for entries missing their flag on
     * load.
     */
    public static final boolean DEFAULT_PVP = true;
    public static final boolean DEFAULT_PVP_DROPS = true;

    public final OpvpPlugin plugin;
    public final File file;
    /**
     * Kept between load and save, so keys that save does not touch survive a rewrite.
     */
    public FileConfiguration config;

    public final Map<UUID, Boolean> pvpEnabled = new HashMap<>();
    public final Map<UUID, Boolean> pvpDropsEnabled = new HashMap<>();

    /**
     * Set by the setters and cleared by save or consumeDirty.
     */
    private boolean dirtyBatch;

    public PlayerDataManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/playerdata.yml");
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        // The data file lives in a subfolder of the data folder.
        File parent = file.getParentFile();
        // Creates the data subfolder so that createNewFile below can succeed.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            // A creation failure is only logged. loadConfiguration still runs below and gives an
            // empty config if the file cannot be read.
            plugin.getLogger().log(Level.SEVERE, "Could not create playerdata.yml", e);
        }

        config = YamlConfiguration.loadConfiguration(file);
        // Clearing first makes load a full replacement: players removed from the file lose their
        // in-memory state.
        pvpEnabled.clear();
        pvpDropsEnabled.clear();

        ConfigurationSection section = config.getConfigurationSection("players");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(key);
                } catch (IllegalArgumentException ex) {
                    // Keys that are not valid UUIDs are skipped. They stay in config and are
                    // written back unchanged on save.
                    continue;
                }
                // The per-player paths are built from the key by ConcatCompat, and the values are
                // read from the players section.
                boolean pvp = section.getBoolean(ConcatCompat.c172(key), DEFAULT_PVP);
                boolean drops = section.getBoolean(ConcatCompat.c173(key), DEFAULT_PVP_DROPS);
                pvpEnabled.put(uuid, pvp);
                pvpDropsEnabled.put(uuid, drops);
            }
        }
    }

    /**
     * Writes every in-memory entry onto the existing config before saving. If load never ran, it
     * starts from an empty config.
     */
    public void save() {
        if (config == null) {
            config = new YamlConfiguration();
        }
        for (Map.Entry<UUID, Boolean> entry : pvpEnabled.entrySet()) {
            config.set(ConcatCompat.c174(String.valueOf(entry.getKey())), entry.getValue());
        }
        for (Map.Entry<UUID, Boolean> entry : pvpDropsEnabled.entrySet()) {
            config.set(ConcatCompat.c175(String.valueOf(entry.getKey())), entry.getValue());
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save playerdata.yml", e);
        }
        // The dirty flag is cleared even when the write above failed and was only logged.
        dirtyBatch = false;
    }

    public boolean isPvpEnabled(Player player) {
        return isPvpEnabled(player.getUniqueId());
    }

    public boolean isPvpEnabled(UUID uuid) {
        // Players never toggled report DEFAULT_PVP, which is true.
        return pvpEnabled.getOrDefault(uuid, DEFAULT_PVP);
    }

    public void setPvpEnabled(Player player, boolean enabled) {
        pvpEnabled.put(player.getUniqueId(), enabled);
        markDirtyBatch();
    }

    public boolean isPvpDropsEnabled(Player player) {
        // With global drops disabled, this reports false whatever value is stored.
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return false;
        }
        return isPvpDropsEnabled(player.getUniqueId());
    }

    public boolean isPvpDropsEnabled(UUID uuid) {
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return false;
        }
        return pvpDropsEnabled.getOrDefault(uuid, DEFAULT_PVP_DROPS);
    }

    public void setPvpDropsEnabled(Player player, boolean enabled) {
        // While global drops are disabled the change is dropped silently, and nothing is marked
        // dirty.
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return;
        }
        pvpDropsEnabled.put(player.getUniqueId(), enabled);
        markDirtyBatch();
    }

    private void markDirtyBatch() {
        dirtyBatch = true;
    }

    /**
     * Returns whether any setter ran since the last save or call, and resets the flag. A poller
     * therefore sees true once per batch of changes.
     */
    public boolean consumeDirty() {
        boolean was = dirtyBatch;
        dirtyBatch = false;
        return was;
    }
}
