/*
 * Keeps an in-memory map from each owner's UUID to the UUIDs of their heirs, and persists it as a
 * line-based text file in the plugin's data folder. load replaces the map from the file, and save
 * rewrites the whole file from the map. add, remove, isHeir and getHeirs only touch memory, so a
 * caller must call save after a change for it to survive a reload. remove deletes an owner whose
 * set becomes empty, so no owner is stored without heirs. resolve turns a typed player name into
 * an OfflinePlayer for the commands that edit heirs.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Heirs of a player, who may pick up that player's drops. */
public final class HeirManager {
    private final JavaPlugin plugin;
    /**
     * Each value is an insertion-ordered set, so heirs are listed and saved in the order they were
     * added, and adding the same heir twice keeps one entry.
     */
    private final Map<UUID, LinkedHashSet<UUID>> heirs = new HashMap<>();
    private final File file;

    public HeirManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The path sits under a data subfolder; save creates that folder if needed, while load
        // just returns when the file is absent.
        this.file = new File(plugin.getDataFolder(), "data/heirs.properties");
    }

    /** Loads heirs.properties as "owner=uuid,uuid,...". */
    public void load() {
        // Clearing first makes load a full replace, so a missing or unreadable file leaves the map
        // empty rather than keeping older entries.
        heirs.clear();
        if (!this.file.exists()) return;
        try {
            for (String raw : Files.readAllLines(this.file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // A value of eq <= 0 skips lines with no '=' and lines that start with '=',
                // because those have no owner text.
                if (eq <= 0) continue;
                UUID owner;
                try {
                    // A malformed owner UUID makes the whole line be skipped.
                    owner = UUID.fromString(line.substring(0, eq));
                } catch (IllegalArgumentException skip) {
                    continue;
                }
                LinkedHashSet<UUID> set = new LinkedHashSet<>();
                for (String part : line.substring(eq + 1).split(",")) {
                    if (part.isBlank()) continue;
                    try {
                        // Bad heir entries are dropped one by one; for example, "owner=A,junk,B"
                        // keeps A and B.
                        set.add(UUID.fromString(part.trim()));
                    } catch (IllegalArgumentException skipPart) {
                    }
                }
                // An owner with no valid heirs is not stored. If an owner appears on two lines,
                // the later line replaces the earlier one.
                if (!set.isEmpty()) this.heirs.put(owner, set);
            }
        } catch (IOException e) {
            // readAllLines reads the file before any parsing, so a read failure leaves the map
            // empty after the clear above.
            this.plugin.getLogger().warning("Could not load heirs.properties: " + e.getMessage());
        }
    }

    public void save() {
        File folder = this.file.getParentFile();
        // If the folder can't be created, Files.write fails below and the IOException is only
        // logged.
        if (!folder.exists()) folder.mkdirs();
        List<String> lines = new ArrayList<>();
        lines.add("# opvp heirs - owner UUID = heir UUIDs");
        List<UUID> owners = new ArrayList<>(this.heirs.keySet());
        // Sorting by the UUID text gives a stable file order that does not depend on HashMap
        // iteration.
        owners.sort(Comparator.comparing(UUID::toString));
        for (UUID owner : owners) {
            LinkedHashSet<UUID> set = this.heirs.get(owner);
            if (set == null || set.isEmpty()) continue;
            lines.add(owner + "=" + String.join(",", set.stream().map(UUID::toString).toList()));
        }
        try {
            // Files.write with no options creates or truncates the file, so the header line always
            // comes first, and load skips it because it starts with '#'.
            Files.write(this.file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            this.plugin.getLogger().warning("Could not save heirs.properties: " + e.getMessage());
        }
    }

    /** @return true if the heir was added (false when already present or self-assignment). */
    public boolean add(UUID owner, UUID heir) {
        if (owner.equals(heir)) return false;
        // Because owner and heir differ here, a false result means only that the heir was already
        // present.
        return this.heirs.computeIfAbsent(owner, key -> new LinkedHashSet<>()).add(heir);
    }

    public boolean remove(UUID owner, UUID heir) {
        LinkedHashSet<UUID> set = this.heirs.get(owner);
        if (set == null) return false;
        boolean removed = set.remove(heir);
        // Dropping the owner when the last heir goes keeps empty sets out of the map and out of
        // the saved file.
        if (set.isEmpty()) this.heirs.remove(owner);
        return removed;
    }

    public boolean isHeir(UUID owner, UUID player) {
        LinkedHashSet<UUID> set = this.heirs.get(owner);
        return set != null && set.contains(player);
    }

    public List<UUID> getHeirs(UUID owner) {
        LinkedHashSet<UUID> set = this.heirs.get(owner);
        // The copy keeps the heir order, and callers can't change the internal set through it.
        return set == null ? List.of() : List.copyOf(set);
    }

    /** Resolves a player name, preferring an online player and falling back to an offline one. */
    public OfflinePlayer resolve(String name) {
        // Lookup order is an exact online match, then a case-insensitive online match (for
        // example, "steve" finds an online "Steve"), then an offline lookup by name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return Bukkit.getOfflinePlayer(name);
    }
}
