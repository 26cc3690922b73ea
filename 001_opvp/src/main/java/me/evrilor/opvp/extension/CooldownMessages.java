/*
 * Builds a cooldown warning in the player's language and sends it with a "[SERVER]:" prefix. The
 * remaining milliseconds are rounded up to whole seconds, and the language code is lowercased and
 * matched by prefix for Polish, German, Spanish, French and Portuguese. Anything else, including a
 * null language or code, gets English. The drops flag only switches the wording between the PvP
 * setting and the PvP drops setting.
 */
package me.evrilor.opvp.extension;

import java.util.Locale;

import me.evrilor.opvp.Language;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class CooldownMessages {
    private CooldownMessages() {}

    public static void send(Player player, Language lang, long millis, boolean drops) {
        // Rounds up and floors at one: 1500 ms gives 1 + 1 = 2, 2000 ms gives 2, and 0 or a
        // negative value gives 1.
        long seconds = Math.max(1L, millis / 1000L + (millis % 1000L == 0L ? 0L : 1L));
        String code = lang == null ? "en" : lang.getCode();
        if (code == null) code = "en"; code = code.toLowerCase(Locale.ROOT);
        String message;
        if (code.startsWith("pl")) {
            // Polish plural: 1 takes "sekundę", counts ending in 2–4 other than 12–14 take
            // "sekundy" (22 gives "sekundy", 12 gives "sekund"), and all other counts take
            // "sekund".
            String unit = seconds == 1L ? "sekundę" : (seconds % 10L >= 2L && seconds % 10L <= 4L && (seconds % 100L < 12L || seconds % 100L > 14L)) ? "sekundy" : "sekund";
            message = "Musisz odczekać jeszcze " + seconds + " " + unit + ", zanim zmienisz " + (drops ? "ustawienia dropu PvP" : "ustawienia PvP") + '.';
        } else if (code.startsWith("de")) {
            String unit = seconds == 1L ? "Sekunde" : "Sekunden"; String target = drops ? "die PvP-Drops" : "PvP";
            message = "Du musst noch " + seconds + ' ' + unit + " warten, bevor du " + target + " ändern kannst.";
        } else if (code.startsWith("es")) {
            String unit = seconds == 1L ? "segundo" : "segundos"; String target = drops ? "los objetos que se sueltan en PvP" : "el estado del PvP";
            message = "Debes esperar " + seconds + ' ' + unit + " más antes de cambiar " + target + '.';
        } else if (code.startsWith("fr")) {
            String unit = seconds == 1L ? "seconde" : "secondes"; String target = drops ? "les objets perdus en PvP" : "l'état du PvP";
            message = "Vous devez encore attendre " + seconds + ' ' + unit + " avant de modifier " + target + '.';
        } else if (code.startsWith("pt")) {
            String unit = seconds == 1L ? "segundo" : "segundos"; String target = drops ? "a queda de itens no PvP" : "o estado do PvP";
            message = "Você precisa esperar mais " + seconds + ' ' + unit + " antes de alterar " + target + '.';
        } else {
            String unit = seconds == 1L ? "second" : "seconds"; String target = drops ? "PvP drops" : "PvP";
            message = "You must wait another " + seconds + ' ' + unit + " before changing " + target + '.';
        }
        player.sendMessage(ChatColor.AQUA + "[SERVER]: " + ChatColor.YELLOW + message);
    }
}
