/*
 * Rewrites outgoing text phrase by phrase into Spanish, French or Portuguese when the configured
 * language starts with es, fr or pt. install and uninstall set a volatile plugin field, which
 * currentLanguage and translate read once per call; with no plugin installed, text passes through
 * unchanged. translate splits the text around protected segments and hands the rest to
 * replaceStatic. replaceStatic applies source-to-target pairs from a per-language tab-separated
 * resource that dictionary loads on first use and caches.
 */
package me.evrilor.opvp.extension;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public final class OutgoingTranslations {

    private static final class Pair { final String source; final String target; Pair(String s, String t) { source=s; target=t; } }
    /**
     * Copied into a local once per call, so a concurrent uninstall cannot turn it null between the
     * check and its use.
     */
    private static volatile JavaPlugin plugin;
    private static final Map<String, List<Pair>> CACHE = new HashMap<>();

    private OutgoingTranslations() {
    }

    public static void install(JavaPlugin instance) {
        plugin = instance;
    }

    public static void uninstall(JavaPlugin instance) {
        // Only the installed instance can clear the field, so disabling an older instance after a
        // newer one was installed leaves the newer one active.
        if (plugin == instance) plugin = null;
    }

    /**
     * Returns the raw configured value, neither lowercased nor cut to two letters, and "en" when
     * no plugin is installed.
     */
    public static String currentLanguage() {
        JavaPlugin current = plugin;
        if (current == null) return "en";
        String language = current.getConfig().getString("language", "en");
        return language == null ? "en" : language;
    }

    public static String translate(String text) {

        JavaPlugin current = plugin;
        if (current == null || text == null) return text;
        String raw = current.getConfig().getString("language", "en");
        if (raw == null) return text;
        String language = raw.toLowerCase(Locale.ROOT);
        String code;
        if (language.startsWith("es")) code = "es";
        else if (language.startsWith("fr")) code = "fr";
        else if (language.startsWith("pt")) code = "pt";
        else return text;
        List<Pair> pairs = dictionary(code);
        StringBuilder out = new StringBuilder(text.length() + 24);
        int position = 0;
        // Segments between the private-use markers U+E002 and U+E003 are copied unchanged.
        while (position < text.length()) {
            int open = text.indexOf('\uE002', position);
            if (open < 0) {
                out.append(replaceStatic(text.substring(position), pairs));
                break;
            }
            out.append(replaceStatic(text.substring(position, open), pairs));
            int close = text.indexOf('\uE003', open + 1);
            // close + 1 keeps the closing marker in the output. With no closing marker, everything
            // from the opening marker to the end is copied unchanged, so only the text before it
            // is translated.
            if (close >= 0) out.append(text, open, close + 1);
            else out.append(text.substring(open));
            position = close >= 0 ? close + 1 : text.length();
        }
        return out.toString();
    }

    private static String replaceStatic(String text, List<Pair> pairs) {
        // Pairs run in sequence on the text as it is being replaced, so a target produced by one
        // pair can be matched again by a later, shorter source.
        for (Pair pair : pairs) if (text.contains(pair.source)) text = text.replace(pair.source, pair.target);
        return text;
    }

    /**
     * Synchronized because CACHE is a plain HashMap shared between threads; the first call for a
     * code reads the resource, and later calls return the cached list.
     */
    private static synchronized List<Pair> dictionary(String code) {
        List<Pair> cached = CACHE.get(code);
        if (cached != null) return cached;
        List<Pair> pairs = new ArrayList<>();
        try (InputStream input = OutgoingTranslations.class.getResourceAsStream("/opvp-translations/" + code + ".tsv")) {
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Lines starting with '#' are skipped as comments, and only the first tab
                    // separates source from target.
                    if (tab > 0 && tab != line.length() - 1 && line.charAt(0) != '#') pairs.add(new Pair(line.substring(0, tab), line.substring(tab + 1)));
                }
            }
        } catch (Exception ignored) {
        }

        // Longest sources first so longer phrases are replaced before their parts.
        pairs.sort(new Comparator<Pair>() { public int compare(Pair first, Pair second) { return Integer.compare(second.source.length(), first.source.length()); } });
        // After a read failure, whatever pairs were read are still sorted and cached like a
        // complete list, and the resource is not read again for that code.
        CACHE.put(code, pairs);
        return pairs;
    }
}
