/*
 * Checks that the language value in config.yml picks which translated texts players and the
 * console receive. Each test writes the config, starts the server, types scripted lines and looks
 * for exact translated lines in the collected output. Later steps rewrite the config and type
 * /opvp reload to switch language on the running server.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The language setting: en, pl, de, es, fr, pt. */
class LanguageTest extends StandInTest {
    /**
     * Overwrites the whole config.yml with only the language key, so anything written there
     * earlier is lost; the running server sees it only after a restart or /opvp reload.
     */
    void language(String code) throws Exception {
        config("language: " + code + "\n");
    }

    /**
     * The language is written first and start(null) is then called, so the inherited start does
     * not overwrite that config; the output of every given line is returned together.
     */
    List<String> start(String code, String... lines) throws Exception {
        language(code);
        start(null);
        return run(lines);
    }

    /**
     * Needs an exact match of a whole output line, unlike the inherited three-argument sees, which
     * matches a name prefix and a substring.
     */
    static void sees(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "missing " + line + " in " + out);
    }

    @Test
    void polish() throws Exception {
        List<String> out = start("pl", "join Alice", "Alice: /pvp off", "Alice: /pvpclan help", "Alice: /opvphelp");
        sees(out, "[Alice] [SERVER]: 🗡 PVP jest teraz WYŁĄCZONE — nie możesz atakować graczy i oni nie mogą atakować ciebie.");
        sees(out, "[Alice] [SERVER]: 🛡 Komendy klanowe:");
        sees(out, "[Alice] [SERVER]: Komendy opvp:");
    }

    @Test
    void german() throws Exception {
        List<String> out = start("de", "join Alice op", "Alice: /changepvp Alice", "Alice: /opvphelp", "Alice: /pvpstats kill_streak");
        sees(out, "[Alice] [SERVER]: Verwendung: /changepvp <player> <on|off>");
        sees(out, "[Alice] [SERVER]: opvp-Befehle:");
        sees(out, "[Alice] [SERVER]: Alice - aktuelle Serie: 0, beste: 0");
    }

    @Test
    void germanKeepsNamesInRewardOffersAndAsksBeforeDisband() throws Exception {
        // Each wait 0.15 follows a chat answer so it is handled before the next step; the disband
        // is typed twice to reach the confirmation prompt.
        List<String> out = start("de", "join None", "join Bob", "None: /rivals challenge Bob", "Bob: /rivals accept None",
                "None: /rivals rules Bob goals pvp_milestone kills 1", "Bob: /rivals rules None accept", "give None DIAMOND 1",
                "None: /rivals rules Bob goal_reward", "None: 0", "wait 0.15", "None: yes", "wait 0.15");
        // Only the end of Bob's line is pinned, showing that the player name and command words
        // stay untranslated inside the German sentence.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[Bob] ") && l.endsWith("Verwende /rivals rules None goal_reward accept oder decline.")), () -> String.join("\n", out));
        sees(run("Bob: /pvpclan create Knights", "Bob: /pvpclan disband"),
                "[Bob] [SERVER]: Möchtest du deinen Clan wirklich auflösen? Gib innerhalb von 15 Sekunden erneut /pvpclan disband ein, um zu bestätigen.");
    }

    @Test
    void spanishFrenchPortugueseKeepLiterals() throws Exception {
        List<String> out = start("es", "join Alice", "Alice: /pvp off", "Alice: /opvphelp");
        sees(out, "[Alice] [SERVER]: El PvP está DESACTIVADO: no puedes atacar ni recibir ataques de otros jugadores.");
        sees(out, "[Alice] /opvphelp - Muestra esta lista de comandos.");
        // The message mixes a translatable part and a part wrapped by literal; the expected line
        // shows the first Usage: translated and the wrapped one kept as typed.
        OpvpMessages.send(Bukkit.getPlayerExact("Alice"), OpvpMessages.dynamicMessage("[SERVER]: Usage: " + OpvpMessages.literal("Usage:")));
        sees(server.output(), "[Alice] [SERVER]: Uso: Usage:");
        language("fr");
        // The reload output is not checked here; it only has to run before the next /pvp status so
        // French is in force.
        server.type("console: /opvp reload");
        sees(run("Alice: /pvp status"), "[Alice] [SERVER]: Le PvP est DÉSACTIVÉ.");
        language("pt");
        server.type("console: /opvp reload");
        sees(run("Alice: /pvp status"), "[Alice] [SERVER]: O PvP está DESATIVADO.");
    }

    @Test
    void reloadSwitchesLanguage() throws Exception {
        sees(start("en", "join Alice", "Alice: /pvp status"), "[Alice] [SERVER]: PvP is currently ON.");
        language("pl");
        // The reload reply is still expected in English, and Polish applies from the following
        // command.
        sees(run("console: /opvp reload"), "[console] [SERVER]: Configuration reloaded.");
        sees(run("Alice: /pvp status"), "[Alice] [SERVER]: PvP jest obecnie WŁĄCZONE.");
    }
}
