/*
 * Turns plain-English rivalry messages into the text shown to one recipient, translating them to
 * Polish when the recipient reports the language code "pl" and adding a "[SERVER]: " icon prefix.
 * format reads the language by reflection, calling getLanguage() on the recipient and getCode() on
 * the result, and falls back to "en" if either call fails. A "Your rivals:" header marks the
 * recipient in a shared weak map. After that, the requests header and list lines pass through
 * without a prefix, so the list reads as one block. translatePl does the wording: it matches whole
 * fixed sentences first, then pulls player names out of known sentence patterns.
 */
package me.evrilor.opvp;

import java.util.Map;
import java.util.WeakHashMap;

public final class RivalTranslator {
    /**
     * Holds the recipients that have been sent the rivals-list header. Entries are only ever added
     * in this class, and the weak keys let an entry disappear once nothing else references its
     * recipient.
     */
    private static final Map<Object, Boolean> LIST_STATE = new WeakHashMap<>();

    private RivalTranslator() {}

    /**
     * Synchronized because every call may read or write the shared WeakHashMap, which has no
     * locking of its own. A null message is treated as empty, and an empty message comes back
     * empty with no prefix.
     */
    public static synchronized String format(Object recipient, String message) {
        String raw = message == null ? "" : message;
        String language = "en";
        try {
            // Any failure here is swallowed and leaves the language as "en", for example a
            // recipient without getLanguage or a language object without getCode.
            Object languageObject = recipient == null ? null : recipient.getClass().getMethod("getLanguage").invoke(recipient);
            if (languageObject != null) {
                language = String.valueOf(languageObject.getClass().getMethod("getCode").invoke(languageObject));
            }
        } catch (Exception ignored) {
        }

        boolean polish = "pl".equalsIgnoreCase(language);
        // The list header is the only message that sets list state, and it still gets the same
        // icon prefix as ordinary messages.
        if ("Your rivals:".equals(raw)) {
            LIST_STATE.put(recipient, Boolean.TRUE);
            return prefix("§6⚔", polish ? translatePl(raw) : raw);
        }
        // The requests header stays unprefixed only after this recipient has received a list
        // header; otherwise it falls through and is prefixed like any other message.
        if ("Rivalry requests:".equals(raw) && Boolean.TRUE.equals(LIST_STATE.get(recipient))) {
            return polish ? translatePl(raw) : raw;
        }
        if (Boolean.TRUE.equals(LIST_STATE.get(recipient)) && isListContinuation(raw)) {
            return polish ? translatePl(raw) : raw;
        }

        String translated = polish ? translatePl(raw) : raw;
        if (translated.equals(raw) && raw.length() == 0) {
            return raw;
        }
        // Order matters: "Alex accepted your rivalry challenge. You are now rivals." contains
        // "challenge", so it takes this branch and the challenge icon and never reaches the accept
        // check below.
        if (isChallenge(raw)) {
            return prefix("§c💢", translated);
        }
        if (isAccept(raw) || isEnd(raw)) {
            return prefix("§6⚔", translated);
        }
        // List lines sent to a recipient that has no list state are still returned without a
        // prefix here.
        if (isListContinuation(raw)) {
            return translated;
        }
        return prefix("§6⚔", translated);
    }

    private static String prefix(String icon, String message) {
        return "[SERVER]: " + icon + " " + message;
    }

    /**
     * Returns raw unchanged when no rule matches, which is also what format relies on for English
     * recipients. Exact sentences are checked before the pattern rules, so a fixed sentence never
     * reaches the name-extracting code.
     */
    private static String translatePl(String raw) {
        if ("This command can only be used by a player.".equals(raw)) return "Tej komendy może użyć tylko gracz.";
        if ("Usage: /rival challenge <player>".equals(raw)) return "Użycie: /rival challenge <gracz>";
        if ("Player not found. They must have joined this server before.".equals(raw)) return "Nie znaleziono gracza. Musiał wcześniej dołączyć do tego serwera.";
        if ("You cannot make yourself your rival.".equals(raw)) return "Nie możesz zostać swoim własnym rywalem.";
        if ("Your rivals:".equals(raw)) return "Twoi rywale:";
        if ("Rivalry requests:".equals(raw)) return "Zaproszenia do rywalizacji:";
        // The indented and the bare "None" both become the indented Polish form.
        if ("  None".equals(raw) || "None".equals(raw)) return "  Brak";
        if ("Usage: /rival accept <player>".equals(raw)) return "Użycie: /rival accept <gracz>";
        if ("You have no rivalry request from that player.".equals(raw)) return "Nie masz zaproszenia do rywalizacji od tego gracza.";
        if ("Usage: /rival deny <player>".equals(raw)) return "Użycie: /rival deny <gracz>";
        if ("Usage: /rival end <rival>".equals(raw)) return "Użycie: /rival end <rywal>";
        if ("That player is not your rival.".equals(raw)) return "Ten gracz nie jest Twoim rywalem.";
        if ("Usage: /rival set_rules <rival>".equals(raw)) return "Użycie: /rival set_rules <rywal>";
        if ("Rivalry rules are not available yet.".equals(raw)) return "Zasady rywalizacji nie są jeszcze dostępne.";
        if ("Rival commands:".equals(raw)) return "Komendy rywalizacji:";
        if ("/rival challenge <player> - challenge a player".equals(raw)) return "/rival challenge <gracz> - wyzwij gracza";
        if ("/rival accept <player> - accept a challenge".equals(raw)) return "/rival accept <gracz> - zaakceptuj wyzwanie";
        if ("/rival deny <player> - deny a challenge".equals(raw)) return "/rival deny <gracz> - odrzuć wyzwanie";
        if ("/rival end <rival> - end a rivalry".equals(raw)) return "/rival end <rywal> - zakończ rywalizację";
        if ("/rival list - show rivals and incoming requests".equals(raw)) return "/rival list - pokaż rywali i otrzymane zaproszenia";
        if ("/rival set_rules <rival> - configure rivalry rules (coming later)".equals(raw)) return "/rival set_rules <rywal> - konfiguruj zasady rywalizacji (wkrótce)";

        if (raw.startsWith("You are already rivals with ")) return "Już jesteście rywalami z " + raw.substring("You are already rivals with ".length()) + ".";
        if (raw.startsWith("You have already challenged ")) return "Już wyzwałeś " + raw.substring("You have already challenged ".length()) + ".";
        // Example: "Alex has already challenged you. Use /rival accept Alex." splits at the phrase
        // into player "Alex" and rest "Alex.". The rest loses its trailing period before the
        // sentence is rebuilt with a single period.
        if (raw.contains(" has already challenged you. Use /rival accept ")) {
            int index = raw.indexOf(" has already challenged you. Use /rival accept ");
            String player = raw.substring(0, index);
            String rest = raw.substring(index + " has already challenged you. Use /rival accept ".length());
            if (rest.endsWith(".")) rest = rest.substring(0, rest.length() - 1);
            return player + " już Cię wyzwał. Użyj /rival accept " + rest + ".";
        }
        if (raw.startsWith("You challenged ") && raw.endsWith(" They must accept the challenge.")) {
            String player = raw.substring("You challenged ".length(), raw.length() - " They must accept the challenge.".length());
            return "Wyzwałeś " + player + " do rywalizacji. Musi zaakceptować wyzwanie.";
        }
        if (raw.contains(" has challenged you to become rivals. Use /rival accept ")) {
            int index = raw.indexOf(" has challenged you to become rivals. Use /rival accept ");
            String player = raw.substring(0, index);
            String rest = raw.substring(index + " has challenged you to become rivals. Use /rival accept ".length());
            // The limit of 2 keeps any later " or /rival deny " text inside the deny part. When
            // the separator is absent, deny falls back to the player name.
            String[] parts = rest.split(" or /rival deny ", 2);
            String accept = parts.length > 0 ? parts[0] : player;
            String deny = parts.length > 1 ? parts[1] : player;
            if (accept.endsWith(".")) accept = accept.substring(0, accept.length() - 1);
            if (deny.endsWith(".")) deny = deny.substring(0, deny.length() - 1);
            return player + " wyzwał Cię do rywalizacji. Użyj /rival accept " + accept + ", aby zaakceptować, lub /rival deny " + deny + ", aby odrzucić.";
        }
        if (raw.startsWith("You are now rivals with ")) return "Teraz jesteście rywalami z " + raw.substring("You are now rivals with ".length());
        if (raw.endsWith(" accepted your rivalry challenge. You are now rivals.")) {
            String player = raw.substring(0, raw.length() - " accepted your rivalry challenge. You are now rivals.".length());
            return player + " zaakceptował Twoje wyzwanie do rywalizacji. Teraz jesteście rywalami.";
        }
        if (raw.startsWith("You denied the rivalry challenge from ")) return "Odrzuciłeś wyzwanie do rywalizacji od " + raw.substring("You denied the rivalry challenge from ".length());
        if (raw.endsWith(" denied your rivalry challenge.")) {
            String player = raw.substring(0, raw.length() - " denied your rivalry challenge.".length());
            return player + " odrzucił Twoje wyzwanie do rywalizacji.";
        }
        if (raw.startsWith("Your rivalry with ") && raw.endsWith(" has ended.")) {
            String player = raw.substring("Your rivalry with ".length(), raw.length() - " has ended.".length());
            return "Twoja rywalizacja z " + player + " została zakończona.";
        }
        if (raw.endsWith(" ended your rivalry.")) {
            String player = raw.substring(0, raw.length() - " ended your rivalry.".length());
            return player + " zakończył Waszą rywalizację.";
        }

        // For a request list entry such as "  - Alex (use /rival accept Alex or /rival deny
        // Alex)", the code takes player "Alex" after the four-character indent, accept "Alex" and
        // deny "Alex)", removes the closing parenthesis, and rebuilds the entry in Polish.
        if (raw.startsWith("  - ") && raw.contains(" (use /rival accept ")) {
            int playerIndex = raw.indexOf(" (use /rival accept ");
            String player = raw.substring(4, playerIndex);
            String rest = raw.substring(playerIndex + " (use /rival accept ".length());
            String[] parts = rest.split(" or /rival deny ", 2);
            String accept = parts[0];
            String deny = parts.length > 1 ? parts[1] : player;
            if (deny.endsWith(")")) deny = deny.substring(0, deny.length() - 1);
            return "  - " + player + " (użyj /rival accept " + accept + " lub /rival deny " + deny + ")";
        }

        // Any other list entry, such as a rival's name, is rebuilt unchanged.
        if (raw.startsWith("  - ")) {
            return "  - " + raw.substring(4);
        }
        return raw;
    }

    /**
     * Matches list entries by their two-space dash indent, plus both forms of the empty-list line.
     */
    private static boolean isListContinuation(String raw) {
        return raw.startsWith("  -") || "  None".equals(raw) || "None".equals(raw);
    }

    /**
     * These are loose substring checks: any message that mentions challenge or deny counts,
     * including help and usage lines.
     */
    private static boolean isChallenge(String raw) {
        return raw.contains("challenged") || raw.contains("challenge") || raw.contains("denied") || raw.contains("deny");
    }

    private static boolean isAccept(String raw) {
        return raw.contains("now rivals") || raw.contains("accepted your rivalry challenge");
    }

    private static boolean isEnd(String raw) {
        return raw.contains("ended your rivalry") || raw.contains("rivalry has ended");
    }
}
