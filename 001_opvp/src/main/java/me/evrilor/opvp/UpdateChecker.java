/*
 * Checks, on request, whether this plugin build is the newest published release of its branch and
 * reports the result to a command sender. The current version is sent right away, then a
 * background task fetches version metadata over HTTP and hands the reply back to the server
 * thread. Parsing uses regular expressions and a brace scanner rather than a JSON library.
 * Versions are compared by splitting them into runs of numbers and letters.
 */
package me.evrilor.opvp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.CommandSender;

public final class UpdateChecker {
    private static final String API = "https://api.modrinth.com/v2/project/sample-pvp/version?include_changelog=false";
    /**
     * Captures the first version_number string value in the text it is given, so it is applied to
     * one version object at a time.
     */
    private static final Pattern VERSION = Pattern.compile("\\\"version_number\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    private static final Pattern NAME = Pattern.compile("\\\"name\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"");
    private static final Pattern GAME_VERSIONS = Pattern.compile("\\\"game_versions\\\"\\s*:\\s*\\[(.*?)]",
            Pattern.DOTALL);
    /**
     * Captures a JSON string's contents with escape sequences still raw, so results go through
     * unescape.
     */
    private static final Pattern JSON_STRING = Pattern.compile("\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"");
    /**
     * Splits a version into runs of digits or letters, e.g. "1.2.0-beta3" gives 1, 2, 0, beta, 3.
     */
    private static final Pattern VERSION_PART = Pattern.compile("(\\d+|[A-Za-z]+)");

    private UpdateChecker() {
    }

    /**
     * The HTTP call runs on an async task so the server thread never waits on the network, and the
     * reply is scheduled back with runTask before it reaches the sender.
     */
    public static void show(OpvpPlugin plugin, CommandSender sender) {
        String current = normalize(plugin.getDescription().getVersion());
        sender.sendMessage(OutgoingTranslations.translate(prefix() + local(plugin, "Version: ", "Wersja: ", "Version: ") + current));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String message = check(plugin, current);
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> sender.sendMessage(OutgoingTranslations.translate(prefix() + message)));
        });
    }

    private static String check(OpvpPlugin plugin, String current) {
        HttpURLConnection connection = null;
        try {
            // The endpoint can be overridden by the update-check.url config key; otherwise the
            // built-in API address is used.
            connection = (HttpURLConnection) new URL(plugin.getConfig().getString("update-check.url", API)).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Sample-PVP-Modern/" + current + " (https://modrinth.com/plugin/sample-pvp)");
            // Any status other than 200 is reported as unknown rather than parsed.
            if (connection.getResponseCode() != 200) {
                return unknown(plugin);
            }
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) json.append(line);
            }
            String latest = latestModernVersion(json.toString());
            if (latest == null) return unknown(plugin);
            int result = compare(current, latest);
            if (result == 0) {
                return local(plugin, "You are running the latest Modern version (",
                        "Używasz najnowszej wersji Modern (", "Du verwendest die neueste Modern-Version (")
                        + latest + ").";
            }
            if (result > 0) {
                return local(plugin, "This Modern build is newer than the latest Modern version published on Modrinth (",
                        "Ta wersja Modern jest nowsza niż najnowsza wersja Modern opublikowana na Modrinth (",
                        "Dieser Modern-Build ist neuer als die neueste auf Modrinth veröffentlichte Modern-Version (")
                        + latest + ").";
            }
            return local(plugin, "A newer Modern version is available on Modrinth: ",
                    "Na Modrinth jest dostępna nowsza wersja Modern: ",
                    "Auf Modrinth ist eine neuere Modern-Version verfügbar: ") + latest;
        } catch (Exception ignored) {
            return unknown(plugin);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Keeps the highest normalized version among objects that pass isModernRelease, e.g.
     * "modern-1.4" and "1.3" give "1.4". Returns null when none qualify.
     */
    static String latestModernVersion(String metadata) {
        String best = null;
        for (String version : topLevelObjects(metadata)) {
            String number = first(VERSION, version);
            if (number == null || !isModernRelease(number, first(NAME, version), version)) continue;
            String normalized = normalize(number);
            if (best == null || compare(normalized, best) > 0) best = normalized;
        }
        return best;
    }

    /**
     * An "old" marker in the number or name excludes the object even if "modern" also appears.
     * Without a "modern" marker, the object qualifies only if it has a game_versions array and one
     * of its entries passes isModernMinecraftVersion.
     */
    private static boolean isModernRelease(String versionNumber, String releaseName, String object) {
        String version = versionNumber.toLowerCase(Locale.ROOT);
        String name = releaseName == null ? "" : releaseName.toLowerCase(Locale.ROOT);
        if (containsBranchWord(version, "old") || containsBranchWord(name, "old")) return false;
        // An explicit "modern" marker decides; otherwise the listed game versions do.
        if (containsBranchWord(version, "modern") || containsBranchWord(name, "modern")) return true;
        Matcher versions = GAME_VERSIONS.matcher(object);
        if (!versions.find()) return false;
        Matcher game = JSON_STRING.matcher(versions.group(1));
        while (game.find()) {
            if (isModernMinecraftVersion(unescape(game.group(1)))) return true;
        }
        return false;
    }

    /**
     * The word must stand between non-alphanumeric characters or string ends, so "gold" does not
     * count as "old" but "1.2-old" does.
     */
    private static boolean containsBranchWord(String value, String word) {
        return value != null && !value.isBlank()
                && Pattern.compile("(^|[^a-z0-9])" + Pattern.quote(word) + "([^a-z0-9]|$)",
                Pattern.CASE_INSENSITIVE).matcher(value).find();
    }

    /**
     * Only the leading numeric prefix is read and missing parts count as zero. For example,
     * "1.21.9" passes, "1.21.8" fails, "1.22" passes, "2.0" passes through the major > 1 branch,
     * and "0.9" fails.
     */
    private static boolean isModernMinecraftVersion(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        Matcher matcher = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(trimmed);
        if (!matcher.find()) return false;
        int major = integer(matcher.group(1));
        int minor = integer(matcher.group(2));
        int patch = integer(matcher.group(3));
        if (major >= 26) return true;
        if (major != 1) return major > 1;
        if (minor > 21) return true;
        return minor == 21 && patch >= 9;
    }

    /**
     * Returns each object whose opening brace sits at depth zero, e.g. each element of a top-level
     * array. Braces inside quoted strings are skipped by tracking string and escape state.
     */
    private static List<String> topLevelObjects(String json) {
        List<String> result = new ArrayList<>();
        if (json == null) return result;
        int depth = 0, start = -1;
        boolean inString = false, escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                // A backslash consumes the next character, so an escaped quote does not end the
                // string.
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}' && depth > 0 && --depth == 0 && start >= 0) {
                result.add(json.substring(start, i + 1));
                start = -1;
            }
        }
        return result;
    }

    private static String first(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    /**
     * Only escaped quotes and backslashes are turned back into plain characters; other escapes
     * stay as written.
     */
    private static String unescape(String value) {
        return value == null ? null : value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Null, empty or out-of-range input counts as zero, so absent minor or patch groups compare as
     * zero.
     */
    private static int integer(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String unknown(OpvpPlugin plugin) {
        return local(plugin, "Could not determine whether OPVP Modern is up to date.",
                "Nie udało się ustalić, czy OPVP Modern jest aktualny.",
                "Es konnte nicht festgestellt werden, ob OPVP Modern aktuell ist.");
    }

    private static String local(OpvpPlugin plugin, String english, String polish, String german) {
        // A null language and any code other than pl or de fall back to English.
        String language = plugin.getLanguage() == null ? "en" : plugin.getLanguage().getCode();
        if ("pl".equalsIgnoreCase(language)) return polish;
        if ("de".equalsIgnoreCase(language)) return german;
        return english;
    }

    private static String prefix() {
        return "§7[§bOPVP§7] §f";
    }

    /**
     * Strips a case-insensitive "modern-" or "modern " prefix, then a leading v before a digit,
     * e.g. "Modern-v1.4" becomes "1.4". A lone "v" is kept, and null becomes "unknown".
     */
    private static String normalize(String version) {
        if (version == null) return "unknown";
        String result = version.trim();
        if (result.regionMatches(true, 0, "modern-", 0, 7)) result = result.substring(7);
        else if (result.regionMatches(true, 0, "modern ", 0, 7)) result = result.substring(7);
        if (result.length() > 1 && (result.charAt(0) == 'v' || result.charAt(0) == 'V') && Character.isDigit(result.charAt(1)))
            result = result.substring(1);
        return result;
    }

    /**
     * Returns positive when left is newer. A side that runs out counts as 0 against a number, so
     * "1.0" equals "1.0.0". Against a trailing word it counts as newer, so "1.0" beats "1.0-beta".
     */
    private static int compare(String left, String right) {
        List<Object> a = parts(left), b = parts(right);
        int size = Math.max(a.size(), b.size());
        for (int i = 0; i < size; i++) {
            Object x = i < a.size() ? a.get(i) : 0;
            Object y = i < b.size() ? b.get(i) : 0;
            if (i >= a.size() && y instanceof String) return 1;
            if (i >= b.size() && x instanceof String) return -1;
            // Mixed number and word parts compare as text, so a digit part sorts before a letter
            // part.
            int c = x instanceof Integer && y instanceof Integer ? ((Integer) x).compareTo((Integer) y)
                    : x.toString().compareToIgnoreCase(y.toString());
            if (c != 0) return c;
        }
        return 0;
    }

    private static List<Object> parts(String version) {
        List<Object> parts = new ArrayList<>();
        Matcher matcher = VERSION_PART.matcher(version == null ? "" : version);
        while (matcher.find()) {
            String value = matcher.group(1);
            try {
                // Digit runs too large for an int fail here and are kept as lowercase text
                // instead.
                parts.add(Integer.valueOf(value));
            } catch (NumberFormatException ignored) {
                parts.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return parts;
    }
}
