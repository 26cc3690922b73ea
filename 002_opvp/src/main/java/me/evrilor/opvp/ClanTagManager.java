/*
 * Gives each clan a short display tag and a chat color, persisted to its own properties file
 * beside the clan data. byClan maps a clan id, taken as ClanManager's lowercased name, to TagData.
 * tagOwners maps each lowercased tag back to its clan id, so no two clans share a tag regardless
 * of case. Each TagData records the clan owner's UUID when it is set; an entry whose clan is gone
 * or now has a different owner is treated as stale and dropped by get, cleanupStale and save, and
 * skipped by load. The constructor loads immediately and load walks clans.all(), so ClanManager
 * must be loaded first or every saved tag is skipped.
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

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.ChatColor;

public final class ClanTagManager {
    /**
     * TOO_LONG is returned only for a tag over five characters; INVALID covers every other
     * rejected input.
     */
    public enum SetResult { OK, DUPLICATE, INVALID, TOO_LONG }

    public static final class TagData {
        public final String tag;
        public final ChatColor color;
        /**
         * The owner at the time the tag was set, compared against the clan's current owner to spot
         * stale entries.
         */
        final UUID owner;
        TagData(String tag, ChatColor color, UUID owner) {
            this.tag = tag;
            this.color = color;
            this.owner = owner;
        }
    }

    /**
     * The sixteen ChatColor colors; formats such as bold or reset are not listed, so parseColor
     * rejects them. The LinkedHashSet keeps this order for colorNames.
     */
    public static final Set<String> COLORS = new LinkedHashSet<>(Arrays.asList(
            "black","dark_blue","dark_green","dark_aqua","dark_red","dark_purple","gold",
            "gray","dark_gray","blue","green","aqua","red","light_purple","yellow","white"));

    public final OpvpPlugin plugin;
    public final ClanManager clans;
    public final File file;
    public final Map<String, TagData> byClan = new HashMap<>();
    /**
     * Must stay in step with byClan; each shown path that drops or replaces a tag also removes its
     * lowercased form here.
     */
    public final Map<String, String> tagOwners = new HashMap<>(); // lowercased tag -> clan id

    public ClanTagManager(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        this.file = new File(plugin.getDataFolder(), "data/clan-tags.properties");
        load();
    }

    public static Collection<String> colorNames() {
        return Collections.unmodifiableSet(COLORS);
    }

    public static ChatColor parseColor(String name) {
        if (name == null) return null;
        // Accepts loose spelling, e.g. " Dark-Blue" becomes dark_blue and then DARK_BLUE.
        String key = name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (!COLORS.contains(key)) return null;
        // The catch covers a listed name with no matching constant, returning null like any
        // unknown name.
        try {
            return ChatColor.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String clanId(ClanManager.Clan clan) {
        // Uses the same lowercasing as ClanManager.norm, so the result is the key getClan(String)
        // looks up.
        return clans.norm(clan.getName());
    }

    public synchronized void load() {
        byClan.clear();
        tagOwners.clear();
        // The maps are cleared first, so a missing file leaves no tags.
        if (!file.isFile()) return;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            plugin.getLogger().warning(ConcatCompat.c105(e.getMessage()));
            return;
        }
        // Only clans that ClanManager currently returns are considered, so saved tags for deleted
        // clans, or all tags while the clans switch is off, are skipped.
        for (ClanManager.Clan clan : clans.all()) {
            String id = clanId(clan);
            String p = ConcatCompat.c106(id);
            String ownerStr = props.getProperty(ConcatCompat.c107(p), "");
            if (!clan.getOwner().toString().equals(ownerStr)) continue; // stale after clan delete/recreate
            String tag = props.getProperty(ConcatCompat.c108(p), "").trim();
            if (!validTag(tag)) continue;
            // A missing or unparsable color becomes gray.
            ChatColor color = parseColor(props.getProperty(ConcatCompat.c109(p), "gray"));
            if (color == null) color = ChatColor.GRAY;
            String lower = tag.toLowerCase(Locale.ROOT);
            // When two saved clans claim the same tag in any casing, the first one visited in
            // clans' iteration order keeps it.
            if (tagOwners.containsKey(lower)) continue;
            byClan.put(id, new TagData(tag, color, clan.getOwner()));
            tagOwners.put(lower, id);
        }
    }

    public synchronized void save() {
        Properties props = new Properties();
        // Drop stale entries whose clan no longer exists or was recreated under another owner
        for (Iterator<Map.Entry<String, TagData>> it = byClan.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, TagData> e = it.next();
            ClanManager.Clan clan = clans.getClan(e.getKey());
            // With the feature switch off, getClan returns null for every id, so this pass empties
            // both maps.
            if (clan == null || !clan.getOwner().equals(e.getValue().owner)) {
                tagOwners.remove(e.getValue().tag.toLowerCase(Locale.ROOT));
                it.remove();
            }
        }
        for (Map.Entry<String, TagData> e : byClan.entrySet()) {
            ClanManager.Clan clan = clans.getClan(e.getKey());
            if (clan == null) continue;
            String p = ConcatCompat.c110(e.getKey());
            props.setProperty(ConcatCompat.c111(p), clan.getOwner().toString());
            props.setProperty(ConcatCompat.c112(p), e.getValue().tag);
            props.setProperty(ConcatCompat.c113(p), e.getValue().color.name().toLowerCase(Locale.ROOT));
        }
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        // Writes to a sibling temp file named from the target and then moves it over the target,
        // so a failed write leaves the previous file intact.
        Path tmp = new File(dir, ConcatCompat.c114(file.getName())).toPath();
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out, "opvp clan tags");
        } catch (IOException ex) {
            plugin.getLogger().warning(ConcatCompat.c115(ex.getMessage()));
            return;
        }
        try {
            try {
                // ATOMIC_MOVE lets readers see either the old file or the new one; file systems
                // that refuse it get a plain replacing move.
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            plugin.getLogger().warning(ConcatCompat.c116(ex.getMessage()));
        }
    }

    public synchronized TagData get(ClanManager.Clan clan) {
        if (clan == null) return null;
        String id = clanId(clan);
        TagData data = byClan.get(id);
        // Stale entries are dropped from memory here, but the file is rewritten only on the next
        // save.
        if (data == null || !clan.getOwner().equals(data.owner)) {
            if (data != null) {
                byClan.remove(id);
                tagOwners.remove(data.tag.toLowerCase(Locale.ROOT));
            }
            return null;
        }
        return data;
    }

    public synchronized SetResult setTag(ClanManager.Clan clan, String input) {
        if (input == null) return SetResult.INVALID;
        String tag = input.trim();
        // Input is trimmed first, so " WOLF " is stored as WOLF; "abcdef" gives TOO_LONG, while ""
        // or "a b" gives INVALID.
        if (!validTag(tag)) return tag.length() > 5 ? SetResult.TOO_LONG : SetResult.INVALID;
        // Frees tags held by deleted or re-owned clans before the duplicate check, so those tags
        // can be claimed.
        cleanupStale();
        String id = clanId(clan);
        String lower = tag.toLowerCase(Locale.ROOT);
        String other = tagOwners.get(lower);
        // A clan may re-set its own tag in new casing, e.g. WOLF to Wolf.
        if (other != null && !other.equals(id)) return SetResult.DUPLICATE;
        TagData existing = byClan.get(id);
        // Releases the previous tag so other clans can take it.
        if (existing != null) tagOwners.remove(existing.tag.toLowerCase(Locale.ROOT));
        // Replacing a valid tag keeps its color; a fresh or stale entry starts gray.
        if (existing != null && clan.getOwner().equals(existing.owner)) {
            byClan.put(id, new TagData(tag, existing.color, clan.getOwner()));
        } else {
            byClan.put(id, new TagData(tag, ChatColor.GRAY, clan.getOwner()));
        }
        tagOwners.put(lower, id);
        save();
        return SetResult.OK;
    }

    public synchronized boolean setColor(ClanManager.Clan clan, ChatColor color) {
        String id = clanId(clan);
        TagData existing = byClan.get(id);
        // Needs an existing tag, so a color cannot be set before setTag.
        if (existing == null || color == null) return false;
        if (!clan.getOwner().equals(existing.owner)) return false;
        byClan.put(id, new TagData(existing.tag, color, clan.getOwner()));
        save();
        return true;
    }

    /**
     * Same pruning as the start of save; setTag calls it while holding this object's lock.
     */
    public void cleanupStale() {
        for (Iterator<Map.Entry<String, TagData>> it = byClan.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, TagData> e = it.next();
            ClanManager.Clan clan = clans.getClan(e.getKey());
            if (clan == null || !clan.getOwner().equals(e.getValue().owner)) {
                tagOwners.remove(e.getValue().tag.toLowerCase(Locale.ROOT));
                it.remove();
            }
        }
    }

    /**
     * Allows one to five UTF-16 chars, with no whitespace or control characters.
     */
    public static boolean validTag(String tag) {
        if (tag == null || tag.isEmpty() || tag.length() > 5) return false;
        for (int i = 0; i < tag.length(); i++) {
            char ch = tag.charAt(i);
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) return false;
            // The section sign is Minecraft's formatting-code prefix; '&' and '%' are rejected
            // alongside it.
            if (ch == '\u00A7' || ch == '&' || ch == '%') return false;
        }
        return true;
    }
}
