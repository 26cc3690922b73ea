/*
 * Reports the running plugin version to a command sender and then asks the Modrinth version API
 * whether a newer release of the Old branch exists. The HTTP request runs off the main thread, and
 * the reply is sent back on the main thread. The response is not parsed as a full JSON tree:
 * top-level objects are cut out by brace counting, and single fields are pulled out of each one
 * with regular expressions. Releases are sorted into the Old or Modern branch by name markers or
 * by their Minecraft game versions, and the highest Old version is compared part by part with the
 * local one.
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
    private static final String API = "https://api.modrinth.com/v2/project/example-pvp/version?include_changelog=false";
    /**
     * Captures the value of the first version_number key, which must be a non-empty string.
     */
    private static final Pattern VERSION = Pattern.compile("\\\"version_number\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
    private static final Pattern NAME = Pattern.compile("\\\"name\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"");
    /**
     * Lazy and DOTALL, so it captures the array body up to the first closing bracket, even across
     * line breaks.
     */
    private static final Pattern GAME_VERSIONS = Pattern.compile("\\\"game_versions\\\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    /**
     * Matches a quoted JSON string and keeps escaped characters, including escaped quotes, inside
     * the capture.
     */
    private static final Pattern JSON_STRING = Pattern.compile("\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"");
    /**
     * Splits a version into runs of digits and runs of letters and drops every separator.
     */
    private static final Pattern VERSION_PART = Pattern.compile("(\\d+|[A-Za-z]+)");

    private UpdateChecker() {
    }

    /**
     * The current version is sent right away on the calling thread. The network check then runs on
     * an async scheduler task, and its result is handed to runTask so the second message is sent
     * from the main server thread.
     */
    public static void show(final OpvpPlugin plugin, final CommandSender sender) {
        final String current = normalize(plugin.getDescription().getVersion());
        sender.sendMessage(OutgoingTranslations.translate(prefix() + local(plugin,
                "Version: ", "Wersja: ", "Version: ") + current));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                final String result = check(plugin, current);
                plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        sender.sendMessage(OutgoingTranslations.translate(prefix() + result));
                    }
                });
            }
        });
    }

    /**
     * Every failure path gives the same unknown message: a non-200 status, no Old version in the
     * body, or any exception, including timeouts of 4 s to connect and 5 s to read.
     */
    private static String check(OpvpPlugin plugin, String current) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(API);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Example-PVP-Old/" + current + " (https://modrinth.com/plugin/example-pvp)");

            if (connection.getResponseCode() != 200) {
                return unknown(plugin);
            }

            // Lines are joined without newlines, which the field regexes do not depend on.
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } finally {
                reader.close();
            }

            String latest = latestOldVersion(builder.toString());
            if (latest == null) {
                return unknown(plugin);
            }

            // A positive result means the local build sorts above the newest published Old
            // version.
            int compared = compare(current, latest);
            if (compared == 0) {
                return local(plugin, "You are running the latest Old version (", "Używasz najnowszej wersji Old (",
                        "Du verwendest die neueste Old-Version (") + latest + ").";
            }
            if (compared > 0) {
                return local(plugin, "This Old build is newer than the latest Old version published on Modrinth (",
                        "Ta wersja Old jest nowsza niż najnowsza wersja Old opublikowana na Modrinth (",
                        "Dieser Old-Build ist neuer als die neueste auf Modrinth veröffentlichte Old-Version (") + latest + ").";
            }
            return local(plugin, "A newer Old version is available on Modrinth: ",
                    "Na Modrinth jest dostępna nowsza wersja Old: ",
                    "Auf Modrinth ist eine neuere Old-Version verfügbar: ") + latest;
        } catch (Exception ignored) {
            return unknown(plugin);
        } finally {
            // The finally block runs on every return path, so the connection is released even
            // after an early return.
            if (connection != null) connection.disconnect();
        }
    }

    // The Old branch ignores modern releases and only compares Old entries.
    static String latestOldVersion(String json) {
        // Stays null when no object has a version_number or none qualifies as Old.
        String best = null;
        for (String object : topLevelObjects(json)) {
            String version = first(VERSION, object);
            if (version == null) {
                continue;
            }
            String name = first(NAME, object);
            // Objects that fail the branch test are skipped before normalizing, so they never take
            // part in the comparison.
            if (!isOldRelease(version, name, object)) {
                continue;
            }
            String normalized = normalize(version);
            if (best == null || compare(normalized, best) > 0) {
                best = normalized;
            }
        }
        return best;
    }

    /**
     * A modern marker in the version or name wins over an old marker. Only when neither word is
     * present does the game_versions list decide. The release counts as Old only if it lists at
     * least one supported Old game version and no Modern one. For example, 1.20.4 with 1.21.10 is
     * rejected, while 1.8.9 alone is neither and gives false.
     */
    private static boolean isOldRelease(String version, String name, String object) {
        String v = version.toLowerCase(Locale.ROOT);
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        boolean modernMarker = containsBranchWord(v, "modern") || containsBranchWord(n, "modern");
        if (modernMarker) {
            return false;
        }
        if (containsBranchWord(v, "old") || containsBranchWord(n, "old")) {
            return true;
        }

        Matcher gameVersions = GAME_VERSIONS.matcher(object);
        if (!gameVersions.find()) {
            return false;
        }

        boolean supportedOld = false;
        boolean modernGameVersion = false;
        Matcher matcher = JSON_STRING.matcher(gameVersions.group(1));
        while (matcher.find()) {
            String gameVersion = unescape(matcher.group(1));
            if (isModernMinecraftVersion(gameVersion)) {
                modernGameVersion = true;
            } else if (isSupportedOldMinecraftVersion(gameVersion)) {
                supportedOld = true;
            }
        }
        return supportedOld && !modernGameVersion;
    }

    private static boolean containsBranchWord(String value, String word) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        // The word must be bounded by a non-alphanumeric character or the string edge, so old-2.0
        // and Old Build match but golden does not.
        Pattern pattern = Pattern.compile("(^|[^a-z0-9])" + Pattern.quote(word) + "([^a-z0-9]|$)", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(value).find();
    }

    private static boolean isModernMinecraftVersion(String gameVersion) {
        if (gameVersion == null) {
            return false;
        }
        Matcher matcher = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(gameVersion.trim());
        if (!matcher.find()) {
            return false;
        }
        // Missing minor or patch groups parse as 0.
        int major = integer(matcher.group(1));
        int minor = integer(matcher.group(2));
        int patch = integer(matcher.group(3));
        if (major >= 26) return true;
        // Any major from 2 to 25 also counts as modern. Major 0 does not.
        if (major != 1) return major > 1;
        if (minor > 21) return true;
        if (minor == 21) return patch >= 9; // 1.21.9+ belongs to the Modern branch.
        return false;
    }

    /**
     * Accepts 1.12.2 through 1.21.8. A bare 1.12 is treated as patch 0 and rejected.
     */
    private static boolean isSupportedOldMinecraftVersion(String gameVersion) {
        if (gameVersion == null) {
            return false;
        }
        Matcher matcher = Pattern.compile("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(gameVersion.trim());
        if (!matcher.find()) {
            return false;
        }
        int major = integer(matcher.group(1));
        int minor = integer(matcher.group(2));
        int patch = integer(matcher.group(3));
        if (major != 1) return false;
        if (minor < 12 || minor > 21) return false;
        if (minor == 12) return patch >= 2;
        if (minor < 21) return true;
        return patch <= 8;
    }

    /**
     * Braces are counted only outside string literals. Inside a string, a backslash marks the next
     * character as escaped, so an escaped quote does not end the string. Each substring runs from
     * a brace opened at depth 0 to the brace that brings depth back to 0, so nested objects stay
     * inside their parent. A trailing unclosed object is dropped.
     */
    private static List<String> topLevelObjects(String json) {
        List<String> objects = new ArrayList<String>();
        if (json == null) return objects;
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        int start = -1;
        for (int index = 0; index < json.length(); index++) {
            char current = json.charAt(index);
            if (inString) {
                if (escaped) escaped = false;
                else if (current == '\\') escaped = true;
                else if (current == '"') inString = false;
                continue;
            }
            if (current == '"') {
                inString = true;
            } else if (current == '{') {
                if (depth++ == 0) start = index;
            } else if (current == '}' && depth > 0 && --depth == 0 && start >= 0) {
                objects.add(json.substring(start, index + 1));
                start = -1;
            }
        }
        return objects;
    }

    private static String first(Pattern pattern, String input) {
        Matcher matcher = pattern.matcher(input);
        // Uses only the first match in the object text.
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String unescape(String value) {
        // Only escaped quotes and escaped backslashes are turned back into plain characters. Any
        // other escape stays as written.
        return value == null ? null : value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static int integer(String value) {
        // Absent groups and numbers too large for an int both give 0, for example 99999999999.
        if (value == null || value.length() == 0) return 0;
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return 0; }
    }

    private static String unknown(OpvpPlugin plugin) {
        return local(plugin,
                "Could not determine whether OPVP Old is up to date.",
                "Nie udało się ustalić, czy OPVP Old jest aktualny.",
                "Es konnte nicht festgestellt werden, ob OPVP Old aktuell ist.");
    }

    private static String local(OpvpPlugin plugin, String english, String polish, String german) {
        // A null language or any code other than pl or de falls back to English.
        String code = plugin.getLanguage() == null ? "en" : plugin.getLanguage().getCode();
        if ("pl".equalsIgnoreCase(code)) return polish;
        if ("de".equalsIgnoreCase(code)) return german;
        return english;
    }

    private static String prefix() {
        return "§7[§bOPVP§7] §f";
    }

    /**
     * A null version gives the literal unknown. The text is trimmed, a leading old- or old prefix
     * is dropped in any case, and then a v is dropped if a digit follows it. For example, "
     * Old-v2.3.1" becomes 2.3.1, while version is kept as is.
     */
    private static String normalize(String version) {
        if (version == null) return "unknown";
        String result = version.trim();
        if (result.regionMatches(true, 0, "old-", 0, 4)) result = result.substring(4);
        else if (result.regionMatches(true, 0, "old ", 0, 4)) result = result.substring(4);
        if (result.length() > 1 && (result.charAt(0) == 'v' || result.charAt(0) == 'V') && Character.isDigit(result.charAt(1))) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Shorter lists are padded with 0, so 1.2 equals 1.2.0. If the shorter side runs out while the
     * other side has a text part, the shorter side ranks higher: compare("1.2", "1.2-beta")
     * returns 1. A number met against text is compared as text without case, so 3 against rc sorts
     * lower.
     */
    private static int compare(String left, String right) {
        List<Object> a = parts(left);
        List<Object> b = parts(right);
        int max = Math.max(a.size(), b.size());
        for (int index = 0; index < max; index++) {
            Object leftPart = index < a.size() ? a.get(index) : Integer.valueOf(0);
            Object rightPart = index < b.size() ? b.get(index) : Integer.valueOf(0);
            if (index >= a.size() && rightPart instanceof String) return 1;
            if (index >= b.size() && leftPart instanceof String) return -1;
            int compared;
            if (leftPart instanceof Integer && rightPart instanceof Integer) {
                compared = ((Integer) leftPart).compareTo((Integer) rightPart);
            } else {
                compared = leftPart.toString().compareToIgnoreCase(rightPart.toString());
            }
            if (compared != 0) return compared;
        }
        return 0;
    }

    /**
     * For example, 2.10.0-rc1 becomes 2, 10, 0, rc, 1. A digit run too large for Integer is kept
     * as its text.
     */
    private static List<Object> parts(String version) {
        List<Object> result = new ArrayList<Object>();
        Matcher matcher = VERSION_PART.matcher(version == null ? "" : version);
        while (matcher.find()) {
            String value = matcher.group(1);
            try {
                result.add(Integer.valueOf(value));
            } catch (NumberFormatException ignored) {
                result.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }
}
