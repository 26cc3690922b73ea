/*
 * Tracks pending join applications as a map from clan id to an ordered set of applicant UUIDs,
 * along with each applicant's last known name, and persists both to a properties file. submit,
 * remove and removeAll save when something changes. accept checks that the applicant is clanless
 * and off cooldown, then writes the membership straight into ClanManager's private maps by
 * reflection and clears all of the applicant's applications. Names are kept only while their UUID
 * still appears in some application.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class ClanApplicationManager {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final File file;
    /**
     * Keyed by clanId. remove, removeAll and the load path never leave an empty set behind.
     */
    private final Map<String, LinkedHashSet<UUID>> applications = new HashMap<String, LinkedHashSet<UUID>>();
    /**
     * Recorded at submit, so an applicant's name can still be shown while they are offline.
     */
    private final Map<UUID, String> applicantNames = new HashMap<UUID, String>();

    public ClanApplicationManager(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        this.file = new File(dataFolder(plugin), "data/clan-applications.properties");
        load();
    }

    public synchronized void load() {
        applications.clear();
        applicantNames.clear();
        if (!file.isFile()) return;
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException exception) {
            warn("Failed to load clan applications: " + exception.getMessage());
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("clan.") || !key.endsWith(".applications")) continue;
            // For example, the key clan.red.applications yields red, which is resolved with
            // getClan by name and then re-keyed through clanId.
            String clanName = key.substring("clan.".length(), key.length() - ".applications".length());
            ClanManager.Clan clan = clans.getClan(clanName);
            if (clan == null) continue;
            LinkedHashSet<UUID> ids = new LinkedHashSet<UUID>();
            String text = properties.getProperty(key, "");
            if (!text.trim().isEmpty()) {
                for (String part : text.split(",")) {
                    try {
                        UUID uuid = UUID.fromString(part.trim());
                        // Applicants who are already in a clan are left out when loading.
                        if (clans.getClan(uuid) == null) ids.add(uuid);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            if (!ids.isEmpty()) applications.put(clanId(clan), ids);
        }
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("applicant.") || !key.endsWith(".name")) continue;
            String text = key.substring("applicant.".length(), key.length() - ".name".length());
            try { applicantNames.put(UUID.fromString(text), properties.getProperty(key)); } catch (IllegalArgumentException ignored) {}
        }
        // Drops names whose UUID is not in any loaded application, for example an applicant who
        // only applied to a clan that has since been deleted.
        applicantNames.keySet().removeIf(uuid -> !appearsAnywhere(uuid));
    }

    /**
     * Rewrites the whole file, with each set joined as comma-separated UUIDs in insertion order.
     */
    public synchronized void save() {
        Properties properties = new Properties();
        for (Map.Entry<String, LinkedHashSet<UUID>> entry : applications.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            StringBuilder builder = new StringBuilder();
            for (UUID uuid : entry.getValue()) {
                if (builder.length() > 0) builder.append(',');
                builder.append(uuid);
            }
            properties.setProperty("clan." + entry.getKey() + ".applications", builder.toString());
        }
        for (Map.Entry<UUID, String> entry : applicantNames.entrySet()) {
            properties.setProperty("applicant." + entry.getKey() + ".name", entry.getValue());
        }
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            properties.store(output, "opvp clan applications");
        } catch (IOException exception) {
            warn("Failed to save clan applications: " + exception.getMessage());
        }
    }

    public boolean hasApplication(Player player, ClanManager.Clan clan) {
        return player != null && hasApplication(player.getUniqueId(), clan);
    }

    public synchronized boolean hasApplication(UUID uuid, ClanManager.Clan clan) {
        Set<UUID> ids = applications.get(clanId(clan));
        return ids != null && ids.contains(uuid);
    }

    /**
     * Checks every clan in clans.all() order and returns the first that holds an application from
     * this player, or null.
     */
    public synchronized ClanManager.Clan pendingClan(UUID uuid) {
        for (ClanManager.Clan clan : clans.all()) {
            if (hasApplication(uuid, clan)) return clan;
        }
        return null;
    }

    /**
     * A repeat application to the same clan returns false without saving or updating the stored
     * name.
     */
    public synchronized boolean submit(Player player, ClanManager.Clan clan) {
        UUID uuid = player.getUniqueId();
        LinkedHashSet<UUID> ids = applications.computeIfAbsent(clanId(clan), key -> new LinkedHashSet<UUID>());
        if (!ids.add(uuid)) return false;
        applicantNames.put(uuid, player.getName());
        save();
        return true;
    }

    public synchronized Set<UUID> getApplications(ClanManager.Clan clan) {
        Set<UUID> ids = applications.get(clanId(clan));
        return ids == null || ids.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<UUID>(ids));
    }

    public synchronized String getApplicantName(UUID uuid) {
        return applicantNames.get(uuid);
    }

    /**
     * The applicant's name is dropped only when no other clan still holds an application from
     * them.
     */
    public synchronized boolean remove(ClanManager.Clan clan, UUID uuid) {
        LinkedHashSet<UUID> ids = applications.get(clanId(clan));
        if (ids == null || !ids.remove(uuid)) return false;
        if (ids.isEmpty()) applications.remove(clanId(clan));
        cleanupName(uuid);
        save();
        return true;
    }

    /**
     * Removes the UUID from every clan and deletes any set this leaves empty; it saves only if
     * something was actually removed.
     */
    public synchronized boolean removeAll(UUID uuid) {
        boolean changed = false;
        Iterator<Map.Entry<String, LinkedHashSet<UUID>>> iterator = applications.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashSet<UUID>> entry = iterator.next();
            if (entry.getValue().remove(uuid)) changed = true;
            if (entry.getValue().isEmpty()) iterator.remove();
        }
        if (changed) {
            applicantNames.remove(uuid);
            save();
        }
        return changed;
    }

    public synchronized boolean accept(ClanManager.Clan clan, UUID uuid) {
        if (!hasApplication(uuid, clan)) return false;
        // The applicant is already in a clan, so all of their applications are withdrawn and
        // saved, and the accept fails.
        if (clans.getClan(uuid) != null) {
            removeAll(uuid);
            return false;
        }
        // If the membership cooldown is still running, the application stays pending.
        if (membershipRemaining(uuid) > 0L) return false;
        // ClanManager's membership indexes are private fields, so they are updated via reflection.
        try {
            Field membershipField = ClanManager.class.getDeclaredField("membership");
            membershipField.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, String> membership = (Map<UUID, String>) membershipField.get(clans);
            Field changeField = ClanManager.class.getDeclaredField("lastMembershipChange");
            changeField.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, Long> changes = (Map<UUID, Long>) changeField.get(clans);
            // Adds the member, points the membership index at this clan and stamps the change
            // time, which restarts the applicant's cooldown.
            clan.members.add(uuid);
            membership.put(uuid, clanId(clan));
            changes.put(uuid, Long.valueOf(System.currentTimeMillis()));
            // Cleared in memory only, so the single save below covers it.
            removeAllInMemory(uuid);
            clans.save();
            save();
            return true;
        } catch (ReflectiveOperationException exception) {
            warn("Failed to accept clan application: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns the milliseconds left before this UUID may change clans. With the default of 20
     * hours the window is 72,000,000 ms; a change one hour ago leaves 68,400,000. A UUID with no
     * recorded change yields 0, and so does a reflection failure.
     */
    public long membershipRemaining(UUID uuid) {
        try {
            Field changeField = ClanManager.class.getDeclaredField("lastMembershipChange");
            changeField.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, Long> changes = (Map<UUID, Long>) changeField.get(clans);
            long last = changes.getOrDefault(uuid, 0L).longValue();
            long hours = plugin.getConfig().getLong("clans.membership-cooldown-hours", 20L);
            // A negative setting falls back to 20 hours, and a multiplication overflow uses the
            // 20-hour value in milliseconds.
            if (hours < 0L) hours = 20L;
            long millis;
            try { millis = Math.multiplyExact(hours, 3_600_000L); } catch (ArithmeticException e) { millis = 72_000_000L; }
            return Math.max(0L, last + millis - System.currentTimeMillis());
        } catch (ReflectiveOperationException exception) {
            return 0L;
        }
    }

    private void removeAllInMemory(UUID uuid) {
        Iterator<Map.Entry<String, LinkedHashSet<UUID>>> iterator = applications.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashSet<UUID>> entry = iterator.next();
            entry.getValue().remove(uuid);
            if (entry.getValue().isEmpty()) iterator.remove();
        }
        applicantNames.remove(uuid);
    }

    /**
     * Keeps the name while the UUID is still pending for another clan.
     */
    private void cleanupName(UUID uuid) {
        if (!appearsAnywhere(uuid)) applicantNames.remove(uuid);
    }

    /**
     * A linear scan over every clan's applicant set.
     */
    private boolean appearsAnywhere(UUID uuid) {
        for (Set<UUID> ids : applications.values()) if (ids.contains(uuid)) return true;
        return false;
    }

    private String clanId(ClanManager.Clan clan) {
        return clan.id != null && !clan.id.isEmpty() ? clan.id : clans.norm(clan.getName());
    }

    private static File dataFolder(OpvpPlugin plugin) {
        try { return (File) plugin.getClass().getMethod("getDataFolder").invoke(plugin); } catch (ReflectiveOperationException ignored) { return new File("plugins/opvp/data"); }
    }

    private void warn(String message) {
        try { Object logger = plugin.getClass().getMethod("getLogger").invoke(plugin); logger.getClass().getMethod("warning", String.class).invoke(logger, message); } catch (ReflectiveOperationException ignored) {}
    }
}
