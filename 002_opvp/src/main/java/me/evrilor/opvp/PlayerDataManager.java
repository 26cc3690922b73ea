/*
 * Keeps each player's PvP and PvP-drops switches in two in-memory maps keyed by UUID. load() fills
 * the maps from a YAML file under the plugin's data folder, and save() writes them back. Reads
 * fall back to the DEFAULT_ constants for players with no entry, and each setter saves the whole
 * file at once. Drops reads and writes depend on GlobalPvpDrops.isEnabled: while it is off, drops
 * report false and changes are ignored. load() should run before save() so that the file's
 * existing contents are kept.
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

    public static final boolean DEFAULT_PVP = true;
    public static final boolean DEFAULT_PVP_DROPS = true;

    public final OpvpPlugin plugin;
    public final File file;
    public FileConfiguration config;

    /**
     * Entries exist only for players read from the file or set through a setter; a missing entry
     * means the default.
     */
    public final Map<UUID, Boolean> pvpEnabled = new HashMap<>();
    public final Map<UUID, Boolean> pvpDropsEnabled = new HashMap<>();

    public PlayerDataManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/playerdata.yml");
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create playerdata.yml", e);
        }

        // loadConfiguration runs even if the file could not be created, so config is non-null
        // after load() and save() reuses it.
        this.config = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection section = config.getConfigurationSection("players");
        if (section == null) {
            return;
        }

        // Keys under "players" are expected to be UUID strings. A key that UUID.fromString rejects
        // throws IllegalArgumentException and is skipped, and the remaining players still load.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // Missing values fall back to the defaults, so a player stored with only one flag
                // still gets an entry in both maps.
                pvpEnabled.put(uuid, section.getBoolean(ConcatCompat.c172(key), DEFAULT_PVP));
                pvpDropsEnabled.put(uuid, section.getBoolean(ConcatCompat.c173(key), DEFAULT_PVP_DROPS));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void save() {
        // Without a prior load() a fresh, empty configuration is used, so the save replaces the
        // file with only the in-memory entries.
        if (config == null) {
            config = new YamlConfiguration();
        }

        // Keys already in the configuration but absent from the maps are left as they were by
        // these set calls.
        for (Map.Entry<UUID, Boolean> e : pvpEnabled.entrySet()) {
            config.set(ConcatCompat.c174(String.valueOf(e.getKey())), e.getValue());
        }

        for (Map.Entry<UUID, Boolean> e : pvpDropsEnabled.entrySet()) {
            config.set(ConcatCompat.c175(String.valueOf(e.getKey())), e.getValue());
        }

        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save playerdata.yml", e);
        }
    }

    public boolean isPvpEnabled(Player p) {
        return isPvpEnabled(p.getUniqueId());
    }

    public boolean isPvpEnabled(UUID uuid) {
        return pvpEnabled.getOrDefault(uuid, DEFAULT_PVP);
    }

    public void setPvpEnabled(Player p, boolean enabled) {
        pvpEnabled.put(p.getUniqueId(), enabled);
        save();
    }

    /**
     * The UUID overload repeats this global check, so here it only returns early before the
     * lookup.
     */
    public boolean isPvpDropsEnabled(Player p) {
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return false;
        }

        return isPvpDropsEnabled(p.getUniqueId());
    }

    public boolean isPvpDropsEnabled(UUID uuid) {
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return false;
        }

        return pvpDropsEnabled.getOrDefault(uuid, DEFAULT_PVP_DROPS);
    }

    public void setPvpDropsEnabled(Player p, boolean enabled) {
        // While global drops are off the change is dropped silently and nothing is saved; callers
        // get no signal.
        if (!GlobalPvpDrops.isEnabled(plugin)) {
            return;
        }

        pvpDropsEnabled.put(p.getUniqueId(), enabled);
        save();
    }
}
