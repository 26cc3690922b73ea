/*
 * Keeps per-clan friendly-fire flags in memory, keyed by the lower-cased clan name, and persists
 * them to data/clan-friendly_fire.properties in the plugin data folder. A clan with no stored flag
 * counts as enabled. The constructor registers both the damage enforcer and the disband listener,
 * so each construction adds another pair of listeners. load replaces the in-memory flags from the
 * file, and set only changes memory until save writes the current clan list.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class FriendlyFireStore {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final File file;
    private final Map<String, Boolean> values = new HashMap<>();

    public FriendlyFireStore(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        this.file = new File(plugin.getDataFolder(), "data/clan-friendly_fire.properties");
        plugin.getServer().getPluginManager().registerEvents(new FriendlyFireEnforcer(clans, this), plugin);
        plugin.getServer().getPluginManager().registerEvents(new DisbandListener(plugin, clans), plugin);
    }

    public void load() {
        // Clearing first means a missing or unreadable file leaves every clan at the default true.
        values.clear();
        if (!file.exists()) return;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : props.stringPropertyNames()) {
            // Any value other than "true" in any case parses as false, e.g. "yes" becomes false.
            values.put(key.toLowerCase(Locale.ROOT), Boolean.parseBoolean(props.getProperty(key, "true")));
        }
    }

    public void save() {
        Properties props = new Properties();
        // Only clans returned by clans.all() are written, so flags for clans that no longer exist
        // are dropped from the file.
        for (ClanManager.Clan clan : clans.all()) {
            props.setProperty(clan.getName().toLowerCase(Locale.ROOT),
                    Boolean.toString(values.getOrDefault(clan.getName().toLowerCase(Locale.ROOT), true)));
        }
        // Creates the data subfolder on first save; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "opvp clan friendly_fire settings");
        } catch (IOException e) {
            // Silently ignore save errors.
        }
    }

    public boolean isEnabled(ClanManager.Clan clan) {
        return values.getOrDefault(clan.getName().toLowerCase(Locale.ROOT), true);
    }

    public void set(ClanManager.Clan clan, boolean enabled) {
        values.put(clan.getName().toLowerCase(Locale.ROOT), enabled);
    }
}
