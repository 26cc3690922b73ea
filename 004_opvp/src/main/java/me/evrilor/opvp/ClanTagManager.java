/*
 * Gives each clan an optional short tag (1–5 characters) and one of sixteen chat colors, kept in
 * data/clan-tags.properties. Tags are tied to a clan's lower-cased name and to the owner UUID at
 * the time they were set. Entries whose clan is gone or whose owner has changed are dropped during
 * load, save, setTag and get. tagOwners maps each lower-cased tag to its clan id, so tags are
 * unique regardless of case. The constructor loads right away from clans.all(), so ClanManager
 * must already be loaded, or no tags are restored.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;

public final class ClanTagManager {

    public enum SetResult { OK, DUPLICATE, INVALID, TOO_LONG }

    public static final class TagData {
        public final String tag;
        public final ChatColor color;
        final UUID owner;

        TagData(String tag, ChatColor color, UUID owner) {
            this.tag = tag;
            this.color = color;
            this.owner = owner;
        }
    }

    private static final Set<String> COLORS = new LinkedHashSet<String>(Arrays.asList(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white"
    ));

    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final File file;
    /**
     * Clan id to tag data. It must stay in step with tagOwners: every removal here also removes
     * the lower-cased tag there.
     */
    private final Map<String, TagData> byClan = new HashMap<String, TagData>();
    private final Map<String, String> tagOwners = new HashMap<String, String>();

    public ClanTagManager(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        this.file = new File(plugin.getDataFolder(), "data/clan-tags.properties");
        load();
    }

    public static java.util.Collection<String> colorNames() {
        return Collections.unmodifiableSet(COLORS);
    }

    /**
     * Normalizes input before lookup, e.g. " Dark-Red " becomes "dark_red" and then
     * ChatColor.DARK_RED. Names outside COLORS, such as formatting codes, return null.
     */
    public static ChatColor parseColor(String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (!COLORS.contains(key)) return null;
        try {
            return ChatColor.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String clanId(ClanManager.Clan clan) {
        return clans.norm(clan.getName());
    }

    public synchronized void load() {
        byClan.clear();
        tagOwners.clear();
        if (!file.isFile()) return;

        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load clan tags: " + e.getMessage());
            return;
        }

        // Only clans known to ClanManager are read, and the order they come in decides which clan
        // keeps a tag that appears twice: later duplicates are skipped.
        for (ClanManager.Clan clan : clans.all()) {
            String id = clanId(clan);
            String prefix = "clan." + id + ".";
            // Tags stored for a different owner of this clan name are ignored
            String owner = properties.getProperty(prefix + "owner", "");
            if (!clan.getOwner().toString().equals(owner)) continue;

            String tag = properties.getProperty(prefix + "tag", "").trim();
            if (!validTag(tag)) continue;
            // A missing or unknown color falls back to gray instead of discarding the tag.
            ChatColor color = parseColor(properties.getProperty(prefix + "color", "gray"));
            if (color == null) color = ChatColor.GRAY;
            String normalized = tag.toLowerCase(Locale.ROOT);
            if (tagOwners.containsKey(normalized)) continue;

            byClan.put(id, new TagData(tag, color, clan.getOwner()));
            tagOwners.put(normalized, id);
        }
    }

    /**
     * Prunes stale entries before writing. clans.getClan(String) returns null when clans are
     * disabled, so in that state every entry is dropped here.
     */
    public synchronized void save() {
        Properties properties = new Properties();
        for (Iterator<Map.Entry<String, TagData>> it = byClan.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, TagData> entry = it.next();
            ClanManager.Clan clan = clans.getClan(entry.getKey());
            if (clan == null || !clan.getOwner().equals(entry.getValue().owner)) {
                tagOwners.remove(entry.getValue().tag.toLowerCase(Locale.ROOT));
                it.remove();
            }
        }
        for (Map.Entry<String, TagData> entry : byClan.entrySet()) {
            ClanManager.Clan clan = clans.getClan(entry.getKey());
            if (clan == null) continue;
            String prefix = "clan." + entry.getKey() + ".";
            properties.setProperty(prefix + "owner", clan.getOwner().toString());
            properties.setProperty(prefix + "tag", entry.getValue().tag);
            properties.setProperty(prefix + "color", entry.getValue().color.name().toLowerCase(Locale.ROOT));
        }

        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // Write to a temporary file first, then replace the real file
        Path temp = new File(parent, file.getName() + ".tmp").toPath();
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, "opvp clan tags");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save clan tags: " + e.getMessage());
            return;
        }
        try {
            try {
                // An atomic replace means readers see either the old or the new file. If the
                // filesystem does not support it, a plain replace is used instead.
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not replace clan tag file: " + e.getMessage());
        }
    }

    /**
     * Drops a tag in memory when the clan's owner has changed since it was set, which frees the
     * tag text for other clans. The file is not rewritten until the next save.
     */
    public synchronized TagData get(ClanManager.Clan clan) {
        if (clan == null) return null;
        String id = clanId(clan);
        TagData tag = byClan.get(id);
        if (tag != null && !clan.getOwner().equals(tag.owner)) {
            byClan.remove(id);
            tagOwners.remove(tag.tag.toLowerCase(Locale.ROOT));
            return null;
        }
        return tag;
    }

    public synchronized SetResult setTag(ClanManager.Clan clan, String rawTag) {
        if (rawTag == null) return SetResult.INVALID;
        String tag = rawTag.trim();
        if (!validTag(tag)) {
            // TOO_LONG is reported whenever the trimmed text is over 5 characters, even if it also
            // holds forbidden characters.
            return tag.length() > 5 ? SetResult.TOO_LONG : SetResult.INVALID;
        }
        cleanupStale();

        String id = clanId(clan);
        String tagKey = tag.toLowerCase(Locale.ROOT);
        String owner = tagOwners.get(tagKey);
        // A clan may set its own current tag again, for example in different case, because only
        // another clan's ownership counts as a duplicate.
        if (owner != null && !owner.equals(id)) {
            return SetResult.DUPLICATE;
        }

        TagData previous = byClan.get(id);
        if (previous != null) {
            tagOwners.remove(previous.tag.toLowerCase(Locale.ROOT));
        }
        // The color is kept when the same owner replaces the tag, and resets to gray for a new tag
        // or a new owner.
        ChatColor color = previous != null && clan.getOwner().equals(previous.owner)
                ? previous.color
                : ChatColor.GRAY;
        byClan.put(id, new TagData(tag, color, clan.getOwner()));
        tagOwners.put(tagKey, id);
        save();
        return SetResult.OK;
    }

    /**
     * Fails when the clan has no tag yet, the color is null, or ownership has changed, so a color
     * can only follow setTag.
     */
    public synchronized boolean setColor(ClanManager.Clan clan, ChatColor color) {
        String id = clanId(clan);
        TagData tag = byClan.get(id);
        if (tag == null || color == null || !clan.getOwner().equals(tag.owner)) return false;
        byClan.put(id, new TagData(tag.tag, color, clan.getOwner()));
        save();
        return true;
    }

    private void cleanupStale() {
        for (Iterator<Map.Entry<String, TagData>> it = byClan.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, TagData> entry = it.next();
            ClanManager.Clan clan = clans.getClan(entry.getKey());
            if (clan == null || !clan.getOwner().equals(entry.getValue().owner)) {
                tagOwners.remove(entry.getValue().tag.toLowerCase(Locale.ROOT));
                it.remove();
            }
        }
    }

    /**
     * Rejects whitespace, control characters, the section sign, '&' and '%' so that a tag cannot
     * inject color codes or placeholders into chat.
     */
    private static boolean validTag(String tag) {
        if (tag == null || tag.isEmpty() || tag.length() > 5) return false;
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)
                    || c == ChatColor.COLOR_CHAR || c == '&' || c == '%') {
                return false;
            }
        }
        return true;
    }
}
