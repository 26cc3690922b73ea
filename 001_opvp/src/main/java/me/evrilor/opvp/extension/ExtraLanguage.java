/*
 * Supplies built-in Spanish, French and Portuguese texts for a fixed set of message keys,
 * alongside a Polish or default text passed in by the caller. code reads the configured language
 * and maps it by prefix to "es", "fr" or "pt", or returns the caller's fallback. supports and
 * hasTranslation let callers check before calling message, which returns the translated text, with
 * a "[SERVER]: " prefix for most keys. pick and text choose among the language variants.
 */
package me.evrilor.opvp.extension;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public final class ExtraLanguage {
    private ExtraLanguage() {}

    /**
     * The configured language is matched by lowercase prefix, so "es_ES" and "FR" both qualify;
     * any other value, or a null language, returns polishOrDefault unchanged.
     */
    public static String code(String polishOrDefault, FileConfiguration config) {
        String language = config.getString("language", "en");
        if (language != null) {
            language = language.toLowerCase(Locale.ROOT);
            if (language.startsWith("es")) return "es";
            if (language.startsWith("fr")) return "fr";
            if (language.startsWith("pt")) return "pt";
        }
        return polishOrDefault;
    }

    public static boolean supports(String code) {
        return "es".equals(code) || "fr".equals(code) || "pt".equals(code);
    }

    /**
     * Lists exactly the keys that message handles, so a true result means message will not fall
     * through to returning the key itself.
     */
    public static boolean hasTranslation(String key) {
        if (key == null) return false;
        switch (key) {
            case "only_players":
            case "pvp_usage":
            case "pvp_on":
            case "pvp_off":
            case "drops_usage":
            case "drops_on":
            case "drops_off":
            case "pvp_disabled":
            case "pvp_target_disabled":
            case "combat_cannot_pvp":
            case "combat_cannot_drops":
            case "combat_mode":
            case "combat_ended":
                return true;
            default:
                return false;
        }
    }

    /**
     * lang should be one of the codes returned by code, since pick treats every other value as
     * Portuguese. Unlisted keys return the key itself, and a null key throws NullPointerException
     * from the string switch.
     */
    public static String message(String lang, String key, Object[] args) {
        String message;
        switch (key) {
            case "only_players":
                message = pick(lang, "Solo los jugadores pueden usar este comando.", "Seuls les joueurs peuvent utiliser cette commande.", "Apenas jogadores podem usar este comando."); break;
            case "pvp_usage":
                message = pick(lang, "Uso: /pvp [on|off|status]", "Utilisation : /pvp [on|off|status]", "Uso: /pvp [on|off|status]"); break;
            case "pvp_on":
                message = pick(lang, "El PvP está ACTIVADO: puedes atacar y recibir ataques de otros jugadores.", "Le PvP est ACTIVÉ : vous pouvez attaquer et être attaqué.", "O PvP está ATIVADO: você pode atacar e ser atacado."); break;
            case "pvp_off":
                message = pick(lang, "El PvP está DESACTIVADO: no puedes atacar ni recibir ataques de otros jugadores.", "Le PvP est DÉSACTIVÉ : vous ne pouvez ni attaquer ni être attaqué.", "O PvP está DESATIVADO: você não pode atacar nem ser atacado."); break;
            case "drops_usage":
                message = pick(lang, "Uso: /pvpdrops [on|off|status]", "Utilisation : /pvpdrops [on|off|status]", "Uso: /pvpdrops [on|off|status]"); break;
            case "drops_on":
                message = pick(lang, "Los objetos se sueltan al morir en PvP.", "Les objets sont lâchés lors d'une mort en PvP.", "Os itens são derrubados ao morrer em PvP."); break;
            case "drops_off":
                message = pick(lang, "Los objetos no se sueltan al morir en PvP.", "Les objets ne sont pas lâchés lors d'une mort en PvP.", "Os itens não são derrubados ao morrer em PvP."); break;
            case "pvp_disabled":
                message = pick(lang, "Tienes el PvP desactivado.", "Votre PvP est désactivé.", "Seu PvP está desativado."); break;
            case "pvp_target_disabled":
                // Takes the player name from args[0], or "?" when it is missing, and adds the
                // prefix here because this case returns directly instead of reaching the shared
                // prefix line.
                return "[SERVER]: " + String.format(pick(lang, "%s tiene el PvP desactivado.", "Le PvP de %s est désactivé.", "O PvP de %s está desativado."), value(args, 0, "?"));
            case "combat_cannot_pvp":
                message = pick(lang, "No puedes cambiar el PvP durante el combate.", "Vous ne pouvez pas modifier le PvP pendant le combat.", "Você não pode alterar o PvP durante o combate."); break;
            case "combat_cannot_drops":
                message = pick(lang, "No puedes cambiar los objetos del PvP durante el combate.", "Vous ne pouvez pas modifier les objets du PvP pendant le combat.", "Você não pode alterar os itens do PvP durante o combate."); break;
            case "combat_mode":
                // combat_mode and combat_ended carry no "[SERVER]: " prefix. combat_mode formats
                // args[0] as seconds with a default of 15, so an argument of 10 gives "Modo
                // combate: 10s" for Spanish.
                return String.format(pick(lang, "Modo combate: %ss", "Mode combat : %ss", "Modo combate: %ss"), value(args, 0, 15));
            case "combat_ended":
                return pick(lang, "El combate ha terminado.", "Le combat est terminé.", "O combate terminou.");
            default:
                return key;
        }
        return "[SERVER]: " + message;
    }

    private static Object value(Object[] args, int index, Object fallback) {
        // Falls back when args is null, is too short, or holds null at that index.
        return args != null && args.length > index && args[index] != null ? args[index] : fallback;
    }

    public static String pick(String language, String spanish, String french, String portuguese) {
        // Any language other than "es" or "fr", null included, selects the Portuguese text.
        return "es".equals(language) ? spanish : "fr".equals(language) ? french : portuguese;
    }

    public static String text(String language, String polish, String spanish, String french, String portuguese) {
        // Only the three extra codes reach pick; every other value returns the polish argument.
        if ("es".equals(language) || "fr".equals(language) || "pt".equals(language)) return pick(language, spanish, french, portuguese);
        if ("pl".equals(language)) return polish;
        if ("de".equals(language)) return polish;
        return polish;
    }
}
