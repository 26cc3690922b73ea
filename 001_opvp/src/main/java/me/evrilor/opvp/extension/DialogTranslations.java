/*
 * Translates whole dialog strings into Spanish, French and Portuguese using tab-separated files on
 * the class path, loaded once when the class initialises. translate looks up the exact text under
 * the first two letters of the language code and returns the input unchanged when nothing matches.
 * translateActive takes the language from OutgoingTranslations, then passes the result through
 * OutgoingTranslations.translate for phrase-level replacement.
 */
package me.evrilor.opvp.extension;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DialogTranslations {
    // Dialog text per language code, keyed by the untranslated text.
    private static final Map<String, Map<String, String>> DICTIONARIES = load();

    private DialogTranslations() {
    }

    public static String translate(String language, String text) {
        if (text == null || language == null) return text;
        String code = language.toLowerCase(Locale.ROOT);
        // A code shorter than two characters cannot form a dictionary key, so the text is returned
        // as is.
        if (code.length() < 2) return text;
        Map<String, String> map = DICTIONARIES.get(code.substring(0, 2));
        if (map == null) return text;
        String result = map.get(text);
        return result == null ? text : result;
    }

    public static String translateActive(String text) {
        if (text == null) return null;
        String lang = OutgoingTranslations.currentLanguage();
        return OutgoingTranslations.translate(translate(lang, text));
    }

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> langs = new HashMap<>();
        for (String code : new String[] {"es", "fr", "pt"}) {
            Map<String, String> map = new HashMap<>();
            // A missing resource leaves that language with an empty map, while a read error fails
            // class initialisation.
            try (InputStream input = DialogTranslations.class.getResourceAsStream("/opvp-translations/dialog-" + code + ".tsv")) {
                if (input != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        // Only the first tab splits the line, so a translation may itself contain
                        // tabs. Lines with no tab, starting with a tab, or ending right after it
                        // are skipped, and a later duplicate key replaces an earlier one.
                        if (tab > 0 && tab < line.length() - 1) map.put(line.substring(0, tab), line.substring(tab + 1));
                    }
                }
            } catch (Exception error) {
                throw new ExceptionInInitializerError("Could not load dialog translation " + code + ": " + error);
            }
            langs.put(code, Collections.unmodifiableMap(map));
        }
        return Collections.unmodifiableMap(langs);
    }
}
