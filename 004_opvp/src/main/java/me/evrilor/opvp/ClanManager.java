/*
 * Keeps clans and player memberships in memory and persists them to data/clans.properties under
 * the plugin data folder. load() rebuilds three maps from the file: clans keyed by lower-cased id,
 * player UUID to clan id, and player UUID to the time of their last membership change. Each
 * mutator (create, add, leave, recordChange) updates these maps and then calls save(), which
 * rewrites the whole file. Lookups, mutators and all() return null, false or an empty list when
 * FeatureSwitches.clansEnabled() is false, while membershipRemaining and recordChange ignore that
 * switch.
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

import org.bukkit.entity.Player;

public final class ClanManager {

    /**
     * Twenty hours in milliseconds (20 × 3,600,000 = 72,000,000), used by membershipRemaining when
     * the configured hours overflow a long.
     */
    public static final long MEMBERSHIP_COOLDOWN_MS = 20L * 60L * 60L * 1000L;

    /**
     * Mutable clan record whose package-private fields are written only by ClanManager; outside
     * code reads it through the getters, and getMembers returns a read-only view of the live set.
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
        final Set<UUID> members = new HashSet<>();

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

    private final OpvpPlugin plugin;
    private final File file;
    /**
     * Keyed by norm(name), so "Wolves" and "wolves" share one id, while Clan.name keeps the
     * original casing.
     */
    private final Map<String, Clan> clans = new HashMap<>();
    private final Map<UUID, String> membership = new HashMap<>();
    /**
     * Epoch milliseconds of each player's last join, leave or recorded change; membershipRemaining
     * reads it.
     */
    private final Map<UUID, Long> lastMembershipChange = new HashMap<>();

    public ClanManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/clans.properties");
    }

    /**
     * Clears all three maps first, so a missing or unreadable file leaves the manager empty
     * instead of holding stale data.
     */
    public void load() {
        clans.clear();
        membership.clear();
        lastMembershipChange.clear();
        if (!file.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load clans: " + e.getMessage());
            return;
        }
        Set<String> ids = new HashSet<>();
        for (String k : p.stringPropertyNames()) {
            // Clan ids are found only through their ".name" key, e.g. "clan.wolves.name" gives id
            // "wolves"; other clan keys without a matching name key are ignored.
            if (k.startsWith("clan.") && k.endsWith(".name")) {
                ids.add(k.substring("clan.".length(), k.length() - ".name".length()));
            }
        }
        for (String id : ids) {
            Clan c = new Clan();
            c.id = id;
            c.name = p.getProperty("clan." + id + ".name", id);
            c.owner = uuid(p.getProperty("clan." + id + ".owner"));
            c.pvpAutonomy = Boolean.parseBoolean(p.getProperty("clan." + id + ".pvpAutonomy", "true"));
            c.pvp = Boolean.parseBoolean(p.getProperty("clan." + id + ".pvp", "true"));
            c.pvpDrops = Boolean.parseBoolean(p.getProperty("clan." + id + ".pvpDrops", "true"));
            c.pvpCooldown = parseLong(p.getProperty("clan." + id + ".pvpCooldown"), 0L);
            c.pvpDropsCooldown = parseLong(p.getProperty("clan." + id + ".pvpDropsCooldown"), 0L);
            String list = p.getProperty("clan." + id + ".members", "");
            if (!list.isEmpty()) {
                // Malformed UUIDs in the comma-separated list are skipped silently because uuid()
                // returns null for them.
                for (String s : list.split(",")) {
                    UUID u = uuid(s);
                    if (u != null) {
                        c.members.add(u);
                        membership.put(u, id);
                    }
                }
            }
            // The owner always counts as a member even if the saved list omits them; only UUIDs in
            // the members list are put into the membership map here.
            if (c.owner != null) {
                c.members.add(c.owner);
            }
            clans.put(id, c);
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("player.") && k.endsWith(".lastMembershipChange")) {
                // Key shape is "player.<uuid>.lastMembershipChange"; the middle part is cut out
                // and parsed, and keys with a bad UUID are dropped.
                UUID u = uuid(k.substring("player.".length(), k.length() - ".lastMembershipChange".length()));
                if (u != null) {
                    lastMembershipChange.put(u, parseLong(p.getProperty(k), 0L));
                }
            }
        }
    }

    /**
     * Builds a fresh Properties from memory, so anything removed from the maps disappears from the
     * file; members are written as one comma-joined UUID list.
     */
    public void save() {
        Properties p = new Properties();
        for (Clan c : clans.values()) {
            p.setProperty("clan." + c.id + ".name", c.name);
            if (c.owner != null) p.setProperty("clan." + c.id + ".owner", c.owner.toString());
            p.setProperty("clan." + c.id + ".pvpAutonomy", Boolean.toString(c.pvpAutonomy));
            p.setProperty("clan." + c.id + ".pvp", Boolean.toString(c.pvp));
            p.setProperty("clan." + c.id + ".pvpDrops", Boolean.toString(c.pvpDrops));
            p.setProperty("clan." + c.id + ".pvpCooldown", Long.toString(c.pvpCooldown));
            p.setProperty("clan." + c.id + ".pvpDropsCooldown", Long.toString(c.pvpDropsCooldown));
            StringBuilder sb = new StringBuilder();
            for (UUID u : c.members) {
                if (sb.length() > 0) sb.append(',');
                sb.append(u);
            }
            p.setProperty("clan." + c.id + ".members", sb.toString());
        }
        for (Map.Entry<UUID, Long> e : lastMembershipChange.entrySet()) {
            p.setProperty("player." + e.getKey() + ".lastMembershipChange", Long.toString(e.getValue()));
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, "opvp PVP clans");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save clans: " + e.getMessage());
        }
    }

    /**
     * Returns null for null or unparsable input instead of throwing, which lets load() skip bad
     * entries.
     */
    private UUID uuid(String s) {
        try { return s == null ? null : UUID.fromString(s); } catch (Exception e) { return null; }
    }

    private long parseLong(String s, long def) {
        try { return s == null ? def : Long.parseLong(s); } catch (Exception e) { return def; }
    }

    /**
     * Locale.ROOT keeps ids stable regardless of the server's default locale.
     */
    public String norm(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public Clan getClan(String keyName) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        return clans.get(norm(keyName));
    }

    public Clan getClan(Player p) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        String id = membership.get(p.getUniqueId());
        return id == null ? null : clans.get(id);
    }

    public Clan getClan(UUID uuid) {
        if (!FeatureSwitches.clansEnabled()) {
            return null;
        }
        String id = membership.get(uuid);
        return id == null ? null : clans.get(id);
    }

    /**
     * Fails when the case-insensitive id already exists. The creator becomes owner and first
     * member, but no membership timestamp is written, unlike add and leave.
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
        c.members.add(c.owner);
        clans.put(id, c);
        membership.put(c.owner, id);
        save();
        return true;
    }

    /**
     * Refuses players already in a clan. Neither this method nor leave checks membershipRemaining,
     * so any cooldown check has to happen before calling them.
     */
    public boolean add(Player p, Clan clan) {
        if (!FeatureSwitches.clansEnabled()) {
            return false;
        }
        if (getClan(p) != null) return false;
        UUID u = p.getUniqueId();
        clan.members.add(u);
        membership.put(u, clan.id);
        lastMembershipChange.put(u, System.currentTimeMillis());
        save();
        return true;
    }

    /**
     * Owners cannot leave, so a clan is never left without its owner in the members set.
     */
    public boolean leave(Player p) {
        if (!FeatureSwitches.clansEnabled()) {
            return false;
        }
        Clan c = getClan(p);
        if (c == null || c.isOwner(p)) return false;
        UUID u = p.getUniqueId();
        c.members.remove(u);
        membership.remove(u);
        lastMembershipChange.put(u, System.currentTimeMillis());
        save();
        return true;
    }

    /**
     * Remaining cooldown in milliseconds, never negative. With 20 hours configured and a change
     * one hour ago, it returns 72,000,000 − 3,600,000 = 68,400,000. A player with no record uses 0
     * as last, which gives 0.
     */
    public long membershipRemaining(Player p) {
        long last = lastMembershipChange.getOrDefault(p.getUniqueId(), 0L);
        long hours = plugin.getConfig().getLong("clans.membership-cooldown-hours", 20L);
        // Negative config values fall back to the 20-hour default.
        if (hours < 0L) hours = 20L;
        long cooldown;
        try {
            cooldown = Math.multiplyExact(hours, 60L * 60L * 1000L);
        } catch (ArithmeticException e) {
            cooldown = MEMBERSHIP_COOLDOWN_MS;
        }
        return Math.max(0L, last + cooldown - System.currentTimeMillis());
    }

    public void recordChange(Player p) {
        lastMembershipChange.put(p.getUniqueId(), System.currentTimeMillis());
        save();
    }

    /**
     * Live read-only view of the map values, so it reflects later creates without being
     * re-fetched.
     */
    public java.util.Collection<Clan> all() {
        if (!FeatureSwitches.clansEnabled()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(clans.values());
    }
}
