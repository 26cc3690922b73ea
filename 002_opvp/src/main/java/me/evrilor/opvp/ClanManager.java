/*
 * Keeps clans in memory and mirrors them to a properties file under the plugin's data folder.
 * Three maps work together: clans holds each Clan under its lowercased id, membership points a
 * player's UUID at that id, and lastMembershipChange records when a player last joined or left.
 * load() rebuilds all three from disk. Every mutating call (create, add, leave, recordChange)
 * updates the maps and then rewrites the whole file through save(). Lookups, create, add, leave
 * and all() return null, false or empty whenever the clans feature switch is off, while
 * membershipRemaining and recordChange still work.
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
     * Fields are package-private, so code outside the package reaches them only through the
     * getters; ClanManager writes them directly.
     */
    public static final class Clan {
        String id, name;
        UUID owner;
        /**
         * New clans start with every PVP switch on and both cooldowns at zero; load() uses the
         * same defaults for missing values.
         */
        boolean pvpAutonomy = true, pvp = true, pvpDrops = true;
        long pvpCooldown = 0, pvpDropsCooldown = 0;
        final Set<UUID> members = new HashSet<>();

        public String getName() { return name; }
        public UUID getOwner() { return owner; }
        /**
         * A clan loaded without a valid owner UUID has a null owner, so nobody counts as its
         * owner.
         */
        public boolean isOwner(Player p) { return owner != null && owner.equals(p.getUniqueId()); }
        public boolean isPvpAutonomy() { return pvpAutonomy; }
        public boolean isPvp() { return pvp; }
        public boolean isPvpDrops() { return pvpDrops; }
        public long getPvpCooldown() { return pvpCooldown; }
        public long getPvpDropsCooldown() { return pvpDropsCooldown; }
        /**
         * Read-only view backed by the live set, so callers see later changes but cannot add or
         * remove members.
         */
        public Set<UUID> getMembers() { return Collections.unmodifiableSet(members); }
    }

    /**
     * 20 hours in milliseconds (20 × 3,600,000), used only when the configured hours overflow on
     * conversion.
     */
    public static final long MEMBERSHIP_COOLDOWN_MS = 72000000L;

    public final OpvpPlugin plugin;
    public final File file;
    public final Map<String, Clan> clans = new HashMap<>();
    /**
     * Reverse index of Clan.members; the two must change together or getClan(Player) and the
     * member list disagree.
     */
    public final Map<UUID, String> membership = new HashMap<>();
    /**
     * Epoch-millisecond stamps read by membershipRemaining; a player with no entry counts as
     * changed at time 0.
     */
    public final Map<UUID, Long> lastMembershipChange = new HashMap<>();

    public ClanManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/clans.properties");
    }

    /**
     * Clears first, so a missing or unreadable file leaves no clans rather than stale ones.
     */
    public void load() {
        clans.clear();
        membership.clear();
        lastMembershipChange.clear();
        if (!file.exists()) return;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException ex) {
            plugin.getLogger().warning(ConcatCompat.c85(ex.getMessage()));
            return;
        }
        Set<String> ids = new HashSet<>();
        for (String key : props.stringPropertyNames()) {
            // Clan ids come only from keys shaped clan.<id>.name, e.g. clan.wolves.name yields
            // wolves; a clan without such a key is not loaded.
            if (key.startsWith("clan.") && key.endsWith(".name")) {
                ids.add(key.substring("clan.".length(), key.length() - ".name".length()));
            }
        }
        for (String id : ids) {
            Clan clan = new Clan();
            clan.id = id;
            // The id doubles as the default display name.
            clan.name = props.getProperty(ConcatCompat.c86(id), id);
            clan.owner = uuid(props.getProperty(ConcatCompat.c87(id)));
            clan.pvpAutonomy = Boolean.parseBoolean(props.getProperty(ConcatCompat.c88(id), "true"));
            clan.pvp = Boolean.parseBoolean(props.getProperty(ConcatCompat.c89(id), "true"));
            clan.pvpDrops = Boolean.parseBoolean(props.getProperty(ConcatCompat.c90(id), "true"));
            clan.pvpCooldown = parseLong(props.getProperty(ConcatCompat.c91(id)), 0L);
            clan.pvpDropsCooldown = parseLong(props.getProperty(ConcatCompat.c92(id)), 0L);
            // Members are stored as comma-separated UUIDs; malformed entries are dropped by uuid()
            // instead of failing the load.
            String members = props.getProperty(ConcatCompat.c93(id), "");
            if (!members.isEmpty()) {
                for (String s : members.split(",")) {
                    UUID mu = uuid(s);
                    if (mu != null) {
                        clan.members.add(mu);
                        // If a UUID is listed under two clans, membership keeps whichever id is
                        // processed last in HashSet order.
                        membership.put(mu, id);
                    }
                }
            }
            // The owner is always a member, even if the saved list omits them.
            if (clan.owner != null) clan.members.add(clan.owner);
            clans.put(id, clan);
        }
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("player.")
                    && key.endsWith(".lastMembershipChange")) {
                // A bad UUID in the key skips the entry, and a bad number becomes 0.
                UUID u = uuid(key.substring("player.".length(), key.length() - ".lastMembershipChange".length()));
                if (u != null) lastMembershipChange.put(u, parseLong(props.getProperty(key), 0L));
            }
        }
    }

    /**
     * Builds the file from memory alone, so keys not produced here disappear on the next save.
     */
    public void save() {
        Properties props = new Properties();
        for (Clan clan : clans.values()) {
            String p = ConcatCompat.c94(clan.id);
            props.setProperty(ConcatCompat.c95(p), clan.name);
            if (clan.owner != null) props.setProperty(ConcatCompat.c96(p), clan.owner.toString());
            props.setProperty(ConcatCompat.c97(p), Boolean.toString(clan.pvpAutonomy));
            props.setProperty(ConcatCompat.c98(p), Boolean.toString(clan.pvp));
            props.setProperty(ConcatCompat.c99(p), Boolean.toString(clan.pvpDrops));
            props.setProperty(ConcatCompat.c100(p), Long.toString(clan.pvpCooldown));
            props.setProperty(ConcatCompat.c101(p), Long.toString(clan.pvpDropsCooldown));
            StringBuilder sb = new StringBuilder();
            for (UUID id : clan.members) {
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            }
            props.setProperty(ConcatCompat.c102(p), sb.toString());
        }
        for (Map.Entry<UUID, Long> e : lastMembershipChange.entrySet()) {
            props.setProperty(ConcatCompat.c103(String.valueOf(e.getKey())), Long.toString(e.getValue()));
        }
        File dir = file.getParentFile();
        // Creates the data directory on first save; its result is ignored, and any failure
        // surfaces as the IOException below.
        if (dir != null) dir.mkdirs();
        // Writes straight over the existing file; an IOException is only logged, leaving memory
        // and disk out of step.
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "opvp PVP clans");
        } catch (IOException ex) {
            plugin.getLogger().warning(ConcatCompat.c104(ex.getMessage()));
        }
    }

    /**
     * Null or malformed input gives null instead of an exception.
     */
    public UUID uuid(String s) { try { return s == null ? null : UUID.fromString(s); } catch (Exception e) { return null; } }
    public long parseLong(String s, long def) { try { return s == null ? def : Long.parseLong(s); } catch (Exception e) { return def; } }

    /**
     * The name is lowercased with norm, so "Wolves" and "WOLVES" find the same clan.
     */
    public Clan getClan(String name) { if (!FeatureSwitches.clansEnabled()) return null; return clans.get(norm(name)); }
    public Clan getClan(Player p) { if (!FeatureSwitches.clansEnabled()) return null; String c = membership.get(p.getUniqueId()); return c == null ? null : clans.get(c); }
    public Clan getClan(UUID u) { if (!FeatureSwitches.clansEnabled()) return null; String c = membership.get(u); return c == null ? null : clans.get(c); }

    public boolean create(Player owner, String name) {
        if (!FeatureSwitches.clansEnabled()) return false;
        String id = norm(name);
        // The check is case-insensitive through the normalized id, while the display name keeps
        // the caller's casing.
        if (clans.containsKey(id)) return false;
        Clan c = new Clan();
        // Creating records no cooldown stamp for the owner.
        c.id = id; c.name = name; c.owner = owner.getUniqueId(); c.members.add(c.owner);
        clans.put(id, c); membership.put(c.owner, id); save(); return true;
    }

    public boolean add(Player p, Clan clan) {
        if (!FeatureSwitches.clansEnabled()) return false;
        // A player already in any clan is refused; the membership cooldown is not consulted here.
        if (getClan(p) != null) return false;
        UUID u = p.getUniqueId();
        clan.members.add(u); membership.put(u, clan.id);
        lastMembershipChange.put(u, System.currentTimeMillis()); save(); return true;
    }

    public boolean leave(Player p) {
        if (!FeatureSwitches.clansEnabled()) return false;
        Clan c = getClan(p);
        // Owners cannot leave, which keeps each clan's owner among its members.
        if (c == null || c.isOwner(p)) return false;
        UUID u = p.getUniqueId();
        c.members.remove(u); membership.remove(u);
        lastMembershipChange.put(u, System.currentTimeMillis()); save(); return true;
    }

    /**
     * Example: with the default 20 hours and a change stamped one hour ago, it returns 72,000,000
     * − 3,600,000 = 68,400,000 ms; with no stamp it returns 0.
     */
    public long membershipRemaining(Player p) {
        long t = lastMembershipChange.getOrDefault(p.getUniqueId(), 0L);
        long hours = plugin.getConfig().getLong("clans.membership-cooldown-hours", 20L);
        // Negative config values fall back to 20 hours.
        if (hours < 0) hours = 20;
        long dur;
        // multiplyExact throws when hours × 3,600,000 exceeds a long, and the 20-hour constant is
        // used instead.
        try { dur = Math.multiplyExact(hours, 3600_000L); } catch (ArithmeticException e) { dur = MEMBERSHIP_COOLDOWN_MS; }
        return Math.max(0, t + dur - System.currentTimeMillis());
    }

    /**
     * Stamps a change without touching membership.
     */
    public void recordChange(Player p) { lastMembershipChange.put(p.getUniqueId(), System.currentTimeMillis()); save(); }

    /**
     * Read-only live view of the values; an empty list when the feature is off.
     */
    public Collection<Clan> all() { if (!FeatureSwitches.clansEnabled()) return Collections.emptyList(); return Collections.unmodifiableCollection(clans.values()); }

    /**
     * Locale.ROOT keeps the lowercasing identical on every server locale, e.g. avoiding the
     * Turkish dotless i.
     */
    public String norm(String s) { return s.toLowerCase(Locale.ROOT); }
}
