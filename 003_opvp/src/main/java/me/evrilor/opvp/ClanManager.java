/*
 * Keeps clans and each player's clan membership in memory and persists them to a properties file
 * under the plugin's data folder. Clans are keyed by their lowercased name, and a second map from
 * player UUID to that key answers lookups by player, so both maps must change together when
 * members change. load rebuilds everything from the file and save rewrites the whole file from
 * memory. Mutating methods only set a dirty flag, which consumeDirty reads and clears. When clans
 * are switched off, the getClan lookups return null, all returns an empty list, and create, add
 * and leave return false.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.entity.Player;

public final class ClanManager {
    /**
     * Fields are package-private and written only by the manager. A new clan allows autonomy, pvp
     * and drops, and a cooldown of 0 leaves the server default in force.
     */
    public static final class Clan {
        String id;
        String name;
        UUID owner;
        boolean pvpAutonomy = true;
        boolean pvp = true;
        boolean pvpDrops = true;
        long pvpCooldown = 0L;
        long pvpDropsCooldown = 0L;
        final Set<UUID> members = new HashSet<UUID>();

        public String getName() { return name; }
        public UUID getOwner() { return owner; }
        public boolean isOwner(Player p) { return owner != null && owner.equals(p.getUniqueId()); }
        public boolean isPvpAutonomy() { return pvpAutonomy; }
        public boolean isPvp() { return pvp; }
        public boolean isPvpDrops() { return pvpDrops; }
        public long getPvpCooldown() { return pvpCooldown; }
        public long getPvpDropsCooldown() { return pvpDropsCooldown; }
        public Set<UUID> getMembers() { return Collections.unmodifiableSet(members); }
    }

    public final OpvpPlugin plugin;
    public final File file;
    public final Map<String, Clan> clans = new HashMap<String, Clan>();
    /**
     * Player UUID to clan key. Because this is a map, a player resolves to at most one clan.
     */
    public final Map<UUID, String> membership = new HashMap<UUID, String>();
    /**
     * Epoch milliseconds of each player's last join or leave, saved to and restored from the file.
     */
    public final Map<UUID, Long> lastMembershipChange = new HashMap<UUID, Long>();
    /**
     * 20 hours, which is 72,000,000 ms. It is used when the configured hours overflow.
     */
    public static final long MEMBERSHIP_COOLDOWN_MS = 20L * 60L * 60L * 1000L;

    public ClanManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/clans.properties");
    }

    /**
     * All state is cleared first, so a missing or unreadable file leaves no clans rather than
     * stale ones.
     */
    public void load() {
        clans.clear();
        membership.clear();
        lastMembershipChange.clear();
        if (!file.exists()) return;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            plugin.getLogger().warning(ConcatCompat.c85(e.getMessage()));
            return;
        }
        Set<String> keys = new HashSet<String>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("clan.") && key.endsWith(".name")) {
                // Strips the 5-character prefix and the 5-character suffix, so clan.red.name gives
                // the id red.
                keys.add(key.substring(5, key.length() - 5));
            }
        }
        for (String id : keys) {
            Clan c = new Clan();
            c.id = id;
            c.name = props.getProperty(ConcatCompat.c86(id), id);
            c.owner = uuid(props.getProperty(ConcatCompat.c87(id)));
            c.pvpAutonomy = Boolean.parseBoolean(props.getProperty(ConcatCompat.c88(id), "true"));
            c.pvp = Boolean.parseBoolean(props.getProperty(ConcatCompat.c89(id), "true"));
            c.pvpDrops = Boolean.parseBoolean(props.getProperty(ConcatCompat.c90(id), "true"));
            c.pvpCooldown = parseLong(props.getProperty(ConcatCompat.c91(id)), 0L);
            c.pvpDropsCooldown = parseLong(props.getProperty(ConcatCompat.c92(id)), 0L);
            String members = props.getProperty(ConcatCompat.c93(id), "");
            if (!members.isEmpty()) {
                // Entries that are not valid UUIDs are skipped. If a UUID is listed in two clans,
                // membership keeps whichever clan the loop reaches last.
                for (String part : members.split(",")) {
                    UUID member = uuid(part);
                    if (member != null) {
                        c.members.add(member);
                        membership.put(member, id);
                    }
                }
            }
            // The owner is added to the member set even when the owner is not listed, but this
            // step does not add the owner to membership.
            if (c.owner != null) c.members.add(c.owner);
            clans.put(id, c);
        }
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("player.") && key.endsWith(".lastMembershipChange")) {
                // Strips the 7-character player. prefix and the 21-character .lastMembershipChange
                // suffix. An invalid UUID is skipped, and an unparsable time becomes 0.
                UUID playerId = uuid(key.substring(7, key.length() - 21));
                if (playerId != null) {
                    lastMembershipChange.put(playerId, parseLong(props.getProperty(key), 0L));
                }
            }
        }
    }

    /**
     * Builds a fresh property set, so clans removed from memory also disappear from the file.
     */
    public void save() {
        Properties props = new Properties();
        for (Clan c : clans.values()) {
            String p = ConcatCompat.c94(c.id);
            props.setProperty(ConcatCompat.c95(p), c.name);
            if (c.owner != null) props.setProperty(ConcatCompat.c96(p), c.owner.toString());
            props.setProperty(ConcatCompat.c97(p), Boolean.toString(c.pvpAutonomy));
            props.setProperty(ConcatCompat.c98(p), Boolean.toString(c.pvp));
            props.setProperty(ConcatCompat.c99(p), Boolean.toString(c.pvpDrops));
            props.setProperty(ConcatCompat.c100(p), Long.toString(c.pvpCooldown));
            props.setProperty(ConcatCompat.c101(p), Long.toString(c.pvpDropsCooldown));
            // Members are joined with commas, which is the format load splits on.
            StringBuilder sb = new StringBuilder();
            for (UUID member : c.members) {
                if (sb.length() > 0) sb.append(',');
                sb.append(member);
            }
            props.setProperty(ConcatCompat.c102(p), sb.toString());
        }
        for (Map.Entry<UUID, Long> e : lastMembershipChange.entrySet()) {
            props.setProperty(ConcatCompat.c103(String.valueOf(e.getKey())), Long.toString(e.getValue()));
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "opvp PVP clans");
        } catch (IOException e) {
            plugin.getLogger().warning(ConcatCompat.c104(e.getMessage()));
        }
        // The flag is cleared after the attempt whether or not the write succeeded.
        dirtyBatch = false;
    }

    /**
     * Returns null for null or malformed input instead of throwing.
     */
    public UUID uuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the fallback for null or non-numeric input instead of throwing.
     */
    public long parseLong(String raw, long fallback) {
        try {
            return raw == null ? fallback : Long.parseLong(raw);
        } catch (Exception e) {
            return fallback;
        }
    }

    public Clan getClan(String name) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        // The lookup ignores case because keys are stored lowercased by norm.
        return clans.get(norm(name));
    }

    public Clan getClan(Player p) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        String id = membership.get(p.getUniqueId());
        return id == null ? null : clans.get(id);
    }

    public Clan getClan(UUID id) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        String name = membership.get(id);
        return name == null ? null : clans.get(name);
    }

    /**
     * The display name keeps the given case while the key is lowercased, so Red and red count as
     * the same clan. Unlike add and leave, this does not stamp a membership change.
     */
    public boolean create(Player owner, String name) {
        if (!FeatureSwitches.clansEnabled()) {
            return false;
        }
        String id = norm(name);
        if (clans.containsKey(id)) return false;
        Clan c = new Clan();
        c.id = id;
        c.name = name;
        c.owner = owner.getUniqueId();
        c.members.add(owner.getUniqueId());
        clans.put(id, c);
        membership.put(owner.getUniqueId(), id);
        markDirtyBatch();
        return true;
    }

    public boolean add(Player p, Clan clan) {
        if (!FeatureSwitches.clansEnabled()) {
            return false;
        }
        // A player already in any clan is refused. The membership cooldown is not checked here.
        if (getClan(p) != null) return false;
        UUID id = p.getUniqueId();
        clan.members.add(id);
        membership.put(id, clan.id);
        lastMembershipChange.put(id, System.currentTimeMillis());
        markDirtyBatch();
        return true;
    }

    public boolean leave(Player p) {
        if (!FeatureSwitches.clansEnabled()) {
            return false;
        }
        Clan clan = getClan(p);
        // The owner cannot leave, and a player with no clan gets false.
        if (clan == null || clan.isOwner(p)) return false;
        UUID id = p.getUniqueId();
        clan.members.remove(id);
        membership.remove(id);
        lastMembershipChange.put(id, System.currentTimeMillis());
        markDirtyBatch();
        return true;
    }

    public long membershipRemaining(Player p) {
        long last = lastMembershipChange.getOrDefault(p.getUniqueId(), 0L);
        long hours = plugin.getConfig().getLong("clans.membership-cooldown-hours", 20);
        // A negative configured value falls back to 20 hours.
        if (hours < 0) {
            hours = 20;
        }
        long cooldownMillis;
        try {
            // multiplyExact throws instead of wrapping, so a huge configured value falls back to
            // the 20-hour constant.
            cooldownMillis = Math.multiplyExact(hours, 3_600_000L);
        } catch (ArithmeticException ignored) {
            cooldownMillis = MEMBERSHIP_COOLDOWN_MS;
        }
        // For example, with 20 hours configured and the last change one hour ago, 19 hours remain.
        // With no recorded change, last is 0, so the result is 0.
        return Math.max(0L, last + cooldownMillis - System.currentTimeMillis());
    }

    public void recordChange(Player p) {
        lastMembershipChange.put(p.getUniqueId(), System.currentTimeMillis());
        markDirtyBatch();
    }

    public Collection<Clan> all() {
        if (!FeatureSwitches.clansEnabled()) {
            return Collections.emptyList();
        }
        // Returns a read-only view of the live map values, so later changes show through it.
        return Collections.unmodifiableCollection(clans.values());
    }

    public String norm(String name) { return name.toLowerCase(Locale.ROOT); }

    private boolean dirtyBatch;

    private void markDirtyBatch() { dirtyBatch = true; }

    /**
     * Reports whether anything changed since the last save or consume, and resets the flag.
     */
    public boolean consumeDirty() {
        boolean d = dirtyBatch;
        dirtyBatch = false;
        return d;
    }
}
