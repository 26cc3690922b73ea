/*
 * Stores each clan's access settings in memory, keyed by clan id, and persists them to a
 * properties file: an optional open-entry flag, a set of application approvers and a set of
 * admins. load and save only touch clans that ClanManager currently lists and whose owner matches
 * the stored owner. validState is the single lookup path. It drops settings whose owner or clan
 * object no longer match, creates settings on demand and calls sanitize to strip non-members and
 * the owner. Every mutator that changes something rewrites the whole file at once.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class ClanAccessManager {
    /**
     * owner and clanRef record which owner and which clan object the settings were made for, so
     * validState can throw them away after an ownership change or when the clan object is
     * replaced. A null openEntry means no explicit choice, so the config default applies. The sets
     * keep insertion order, and join writes them out in that order.
     */
    private static final class State {
        UUID owner;
        ClanManager.Clan clanRef;
        Boolean openEntry;
        final LinkedHashSet<UUID> applicationApprovers = new LinkedHashSet<UUID>();
        final LinkedHashSet<UUID> admins = new LinkedHashSet<UUID>();
    }

    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final File file;
    /**
     * Keyed by clanId, so a clan with no id is keyed by its normalized name.
     */
    private final Map<String, State> states = new HashMap<String, State>();

    public ClanAccessManager(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        this.file = new File(dataFolder(plugin), "data/clan-access.properties");
        load();
    }

    /**
     * Clears all state first, so a missing file or a failed read leaves no settings at all, not
     * stale ones.
     */
    public synchronized void load() {
        states.clear();
        if (!file.isFile()) return;
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException exception) {
            warn("Failed to load clan access data: " + exception.getMessage());
            return;
        }
        // Walks the known clans rather than the file's keys, so entries for clans that no longer
        // exist are never loaded and the next save drops them.
        for (ClanManager.Clan clan : clans.all()) {
            String id = clanId(clan);
            String prefix = "clan." + id + ".";
            String ownerText = properties.getProperty(prefix + "owner", "").trim();
            // Entries saved under a different owner are ignored, so approvers and admins do not
            // carry over to a new owner.
            if (ownerText.isEmpty() || !ownerText.equals(clan.getOwner().toString())) continue;
            State state = new State();
            state.owner = clan.getOwner();
            state.clanRef = clan;
            String openText = properties.getProperty(prefix + "open_entry");
            // Only true or false, in any case, is accepted. Any other text leaves openEntry null,
            // so the server default is used.
            if (openText != null && (openText.equalsIgnoreCase("true") || openText.equalsIgnoreCase("false"))) {
                state.openEntry = Boolean.valueOf(openText);
            }
            readSet(properties.getProperty(prefix + "application_approvers", ""), state.applicationApprovers);
            readSet(properties.getProperty(prefix + "admins", ""), state.admins);
            // sanitize runs before the emptiness check so a clan whose listed members have all
            // left is not kept.
            sanitize(clan, state);
            if (state.openEntry != null || !state.applicationApprovers.isEmpty() || !state.admins.isEmpty()) {
                states.put(id, state);
            }
        }
    }

    /**
     * Rebuilds the file from scratch, leaving out clans whose settings are all empty. A write
     * failure is only logged, and memory keeps the changes.
     */
    public synchronized void save() {
        Properties properties = new Properties();
        for (ClanManager.Clan clan : clans.all()) {
            String id = clanId(clan);
            State state = states.get(id);
            if (state == null || !clan.getOwner().equals(state.owner)) continue;
            sanitize(clan, state);
            if (state.openEntry == null && state.applicationApprovers.isEmpty() && state.admins.isEmpty()) continue;
            String prefix = "clan." + id + ".";
            properties.setProperty(prefix + "owner", clan.getOwner().toString());
            if (state.openEntry != null) properties.setProperty(prefix + "open_entry", state.openEntry.toString());
            if (!state.applicationApprovers.isEmpty()) properties.setProperty(prefix + "application_approvers", join(state.applicationApprovers));
            if (!state.admins.isEmpty()) properties.setProperty(prefix + "admins", join(state.admins));
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            properties.store(output, "opvp clan application approvers, admins and open entry");
        } catch (IOException exception) {
            warn("Failed to save clan access data: " + exception.getMessage());
        }
    }

    /**
     * The owner always counts as an approver, even with no stored settings. Anyone else must be a
     * current member and listed.
     */
    public synchronized boolean isApplicationApprover(ClanManager.Clan clan, UUID uuid) {
        if (clan == null || uuid == null) return false;
        if (clan.getOwner().equals(uuid)) return true;
        State state = validState(clan, false);
        return state != null && clan.getMembers().contains(uuid) && state.applicationApprovers.contains(uuid);
    }

    public synchronized boolean isAdmin(ClanManager.Clan clan, UUID uuid) {
        // Unlike approvers, the owner is never reported as an admin here.
        if (clan == null || uuid == null || clan.getOwner().equals(uuid)) return false;
        State state = validState(clan, false);
        return state != null && clan.getMembers().contains(uuid) && state.admins.contains(uuid);
    }

    public synchronized Set<UUID> getApplicationApprovers(ClanManager.Clan clan) {
        State state = validState(clan, false);
        if (state == null) return Collections.emptySet();
        sanitize(clan, state);
        // Returns a copy, so later sanitize calls or mutations do not change what the caller
        // holds.
        return Collections.unmodifiableSet(new LinkedHashSet<UUID>(state.applicationApprovers));
    }

    public synchronized Set<UUID> getAdmins(ClanManager.Clan clan) {
        State state = validState(clan, false);
        if (state == null) return Collections.emptySet();
        sanitize(clan, state);
        return Collections.unmodifiableSet(new LinkedHashSet<UUID>(state.admins));
    }

    /**
     * The target is checked before validState(…, true), so an invalid target never creates an
     * empty settings entry. Adding someone already listed returns false and does not save.
     */
    public synchronized boolean addApplicationApprover(ClanManager.Clan clan, UUID uuid) {
        if (!validMemberTarget(clan, uuid)) return false;
        State state = validState(clan, true);
        boolean changed = state.applicationApprovers.add(uuid);
        if (changed) save();
        return changed;
    }

    /**
     * validState has already sanitized, so removing a member who has left the clan finds nothing
     * and returns false.
     */
    public synchronized boolean removeApplicationApprover(ClanManager.Clan clan, UUID uuid) {
        State state = validState(clan, false);
        if (state == null) return false;
        boolean changed = state.applicationApprovers.remove(uuid);
        if (changed) save();
        return changed;
    }

    public synchronized boolean addAdmin(ClanManager.Clan clan, UUID uuid) {
        if (!validMemberTarget(clan, uuid)) return false;
        State state = validState(clan, true);
        boolean changed = state.admins.add(uuid);
        if (changed) save();
        return changed;
    }

    public synchronized boolean removeAdmin(ClanManager.Clan clan, UUID uuid) {
        State state = validState(clan, false);
        if (state == null) return false;
        boolean changed = state.admins.remove(uuid);
        if (changed) save();
        return changed;
    }

    public synchronized boolean hasExplicitOpenEntry(ClanManager.Clan clan) {
        State state = validState(clan, false);
        return state != null && state.openEntry != null;
    }

    /**
     * An explicit clan setting wins; otherwise the config default applies, which is false when
     * unset.
     */
    public synchronized boolean configuredOpenEntry(ClanManager.Clan clan) {
        State state = validState(clan, false);
        if (state != null && state.openEntry != null) return state.openEntry.booleanValue();
        return plugin.getConfig().getBoolean("clans.clan-applications.default-open-entry", false);
    }

    public boolean isOpenEntryAllowedByServer() {
        return plugin.getConfig().getBoolean("clans.clan-applications.allow-open-entry", true);
    }

    /**
     * The server switch overrides the clan: with allow-open-entry false this returns false even
     * when the clan stored true.
     */
    public synchronized boolean isOpenEntry(ClanManager.Clan clan) {
        return isOpenEntryAllowedByServer() && configuredOpenEntry(clan);
    }

    /**
     * Saves even when the value is unchanged, and marks the setting explicit from then on.
     */
    public synchronized void setOpenEntry(ClanManager.Clan clan, boolean value) {
        State state = validState(clan, true);
        state.openEntry = Boolean.valueOf(value);
        save();
    }

    /**
     * A discarded state is removed only from memory; the file changes on the next save.
     */
    private State validState(ClanManager.Clan clan, boolean create) {
        if (clan == null) return null;
        String id = clanId(clan);
        State state = states.get(id);
        // Compares the clan by reference, so a new Clan object with the same id loses its
        // in-memory settings.
        if (state != null && (!clan.getOwner().equals(state.owner) || state.clanRef != clan)) {
            states.remove(id);
            state = null;
        }
        if (state == null && create) {
            state = new State();
            state.owner = clan.getOwner();
            state.clanRef = clan;
            states.put(id, state);
        }
        if (state != null) sanitize(clan, state);
        return state;
    }

    private boolean validMemberTarget(ClanManager.Clan clan, UUID uuid) {
        return clan != null && uuid != null && !clan.getOwner().equals(uuid) && clan.getMembers().contains(uuid);
    }

    /**
     * Edits the sets in place. It runs on reads too, so a query can silently shrink the stored
     * lists.
     */
    private void sanitize(ClanManager.Clan clan, State state) {
        Set<UUID> members = clan.getMembers();
        state.applicationApprovers.removeIf(uuid -> !members.contains(uuid) || clan.getOwner().equals(uuid));
        state.admins.removeIf(uuid -> !members.contains(uuid) || clan.getOwner().equals(uuid));
    }

    /**
     * Entries are trimmed, and entries that are not valid UUIDs are skipped without a warning.
     */
    private static void readSet(String text, Set<UUID> target) {
        if (text == null || text.trim().isEmpty()) return;
        for (String part : text.split(",")) {
            try { target.add(UUID.fromString(part.trim())); } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Writes comma-separated values with no spaces, the form readSet splits back apart.
     */
    private static String join(Collection<UUID> values) {
        StringBuilder builder = new StringBuilder();
        for (UUID value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    private String clanId(ClanManager.Clan clan) {
        return clan.id != null && !clan.id.isEmpty() ? clan.id : clans.norm(clan.getName());
    }

    /**
     * Finds getDataFolder by reflection and falls back to a relative path if the lookup fails.
     */
    private static File dataFolder(OpvpPlugin plugin) {
        try { return (File) plugin.getClass().getMethod("getDataFolder").invoke(plugin); } catch (ReflectiveOperationException ignored) { return new File("plugins/opvp/data"); }
    }

    /**
     * If the logger cannot be reached, the message is dropped.
     */
    private void warn(String message) {
        try { Object logger = plugin.getClass().getMethod("getLogger").invoke(plugin); logger.getClass().getMethod("warning", String.class).invoke(logger, message); } catch (ReflectiveOperationException ignored) {}
    }
}
