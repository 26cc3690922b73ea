/*
 * Drives the plugin's enable path and its /opvp admin subcommands by typing console lines into a
 * server started over the test directory, then checks chat output and the files under
 * plugins/opvp. start writes a bStats opt-out file before the server boots, then joins Alice as an
 * operator and Bob as an ordinary player, so each test can contrast allowed and refused commands.
 * Persistence checks stop the server and start a new one on the same directory, so only what
 * reached disk carries over. Answers that arrive later, such as the update check, are polled with
 * await instead of read from one typed line.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.VersionEndpoint;

/** Enabling, disabling and the /opvp admin jobs, from the start class. */
class AdminJobsTest extends StandInTest {
    /**
     * Plugin data folder inside the per-test server directory; read and edit resolve their file
     * names against it.
     */
    private Path data() {
        return dir.resolve("plugins/opvp");
    }

    /**
     * The opt-out file has to exist before super.start boots the server, because the metrics
     * library reads its config during enable. The joins afterwards give every test an operator
     * (Alice) and a non-operator (Bob).
     */
    @Override
    protected void start(String config) throws Exception {
        // bStats opted out, so no test reaches an outside address
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        super.start(config);
        type("join Alice op");
        type("join Bob");
    }

    /**
     * Reads the whole file as one string and throws if the plugin has not written it yet.
     */
    private String read(String file) throws Exception {
        return Files.readString(data().resolve(file));
    }

    /**
     * Plain text replacement. If from does not appear exactly, for example "CombatModeSeconds:
     * 15", the file is rewritten unchanged and only a later assertion notices.
     */
    private void edit(String file, String from, String to) throws Exception {
        Files.writeString(data().resolve(file), read(file).replace(from, to));
    }

    /** Waits for an asynchronous answer. */
    private String await(String text) throws Exception {
        // Polls up to 100 times, 100 ms apart, for about ten seconds, joining all server output on
        // each pass. On timeout it still returns the full output, so the caller's contains check
        // fails and the output is there to inspect.
        for (int i = 0; i < 100; i++) {
            String all = String.join("\n", server.output());
            if (all.contains(text)) return all;
            Thread.sleep(100);
        }
        return String.join("\n", server.output());
    }

    @Test
    void enableLaysOutDataAndEveryDataKindSurvivesRestart() throws Exception {
        start(null);
        // The first enable writes the default config with a 15-second combat mode and a
        // death-location section.
        assertTrue(read("config.yml").contains("CombatModeSeconds: 15") && read("config.yml").contains("death-location:"));
        assertTrue(read("additional_config.yml").contains("BossBar: true"));
        assertTrue(Files.isDirectory(data().resolve("data")) && Files.isDirectory(data().resolve("backups")));
        // The file that start wrote now also holds a serverUuid key, so the metrics library read
        // and rewrote it during enable.
        assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
        // Every listed command, sent by the operator, must print something; the command itself is
        // the failure message.
        for (String command : List.of("pvp status", "pvpdrops status", "changepvp", "changepvpdrops", "pvpclan", "clan", "clanchat",
                "cc", "heirs", "pvpstats", "bounty", "rival", "rivals", "opvp", "opvphelp", "opvpreload")) {
            assertFalse(type("Alice: /" + command).isBlank(), command);
        }
        // Creates one of each persisted data kind before the restart: two clans in a battle, an
        // heir, a rivalry, a bounty from slot 0 confirmed with yes, an assist (Carol hits Dave
        // before Alice kills him), a kill and streak, and PvP turned off.
        type("join Carol", "join Dave", "Alice: /pvpclan create Reds", "Bob: /pvpclan create Blues",
                "Alice: /pvpclan manage battle challenge Blues", "Bob: /pvpclan manage battle accept Reds",
                "Alice: /heirs add Bob", "Alice: /rival challenge Bob", "Bob: /rival accept Alice",
                "give Alice DIAMOND 5", "Alice: /bounty set Bob", "Alice: 0", "Alice: yes",
                "hit Carol Dave 2", "kill Dave Alice", "Alice: /pvp off");
        // A fresh server on the same directory means every value checked below had to be saved and
        // then loaded back from disk.
        server.stop();
        server = StandInServer.start(dir.toFile());
        String out = type("join Alice op", "join Bob", "join Carol", "Alice: /pvp status", "Alice: /pvpclan info Reds",
                "Alice: /heirs list", "Alice: /pvpstats kills", "Alice: /pvpstats kill_streak", "Carol: /pvpstats assists",
                "Alice: /bounty list", "Alice: /rival list", "Alice: /pvpclan manage battle challenge Blues");
        // Each assertion matches one data kind from before the restart. The last one shows the
        // Reds–Blues battle was restored, because a new challenge is refused.
        assertTrue(out.contains("PvP is currently OFF"), out);
        assertTrue(out.contains("Owner: Alice"), out);
        assertTrue(out.contains("Bob"), out);
        assertTrue(out.contains("- Dave: 1"), out);
        assertTrue(out.contains("current streak: 1, best: 1"), out);
        assertTrue(out.contains("Carol assists: 1"), out);
        assertTrue(out.contains("Bob — 5x diamond (Alice)"), out);
        assertTrue(out.contains("Your rivalries:\n[Alice]   - Bob"), out);
        assertTrue(out.contains("Your clans are already in a battle."), out);
    }

    @Test
    void reloadRereadsConfigAndAdditionalConfig() throws Exception {
        start(null);
        // Bob is not an operator, so reload is refused before the config is even edited.
        assertTrue(type("Bob: /opvp reload").contains("[Bob] [SERVER]: You don't have permission to use /opvp."));
        edit("config.yml", "CombatModeSeconds: 15", "CombatModeSeconds: 3");
        assertTrue(type("Alice: /opvp reload").contains("[Alice] [SERVER]: Configuration reloaded."));
        type("hit Alice Bob 1");
        // With CombatModeSeconds set to 3, the boss bar 0.6 s after the hit counts down from the
        // reloaded value instead of 15.
        assertTrue(type("wait 0.6").contains("[Alice bossbar] Combat Mode: 2."));
        edit("additional_config.yml", "BossBar: true", "BossBar: false");
        type("Alice: /opvp reload");
        // After BossBar is set to false and reloaded, the bar line shows "-", so
        // additional_config.yml is reread as well.
        assertTrue(type("wait 0.6").contains("[Alice bossbar] -"));
    }

    @Test
    void backupCreateAndLoadRestoresDataIncludingHeirsKillsAndFriendlyFire() throws Exception {
        // A zero pvp-change cooldown lets Alice switch PvP off and later on again within one test.
        start("cooldowns:\n  pvp-change-seconds: 0\n");
        assertTrue(type("Bob: /opvp backup create").contains("You don't have permission to use /opvp."));
        // State captured in the backup: clan Reds, heir Bob, one kill for Alice, and her PvP off.
        type("join Carol", "Alice: /pvpclan create Reds", "Alice: /heirs add Bob", "kill Bob Alice", "Alice: /pvp off");
        // The zip name comes from the chat reply, so the test can check that the file exists and
        // then load it by that name.
        Matcher name = Pattern.compile("Backup created: (\\S+\\.zip)").matcher(type("Alice: /opvp backup create"));
        assertTrue(name.find());
        assertTrue(Files.isRegularFile(data().resolve("backups").resolve(name.group(1))));
        // Every captured value changes after the backup (a second heir, a second kill, Alice's PvP
        // on, Carol's PvP off, friendly fire off), so the load has to undo each one.
        type("Alice: /heirs add Carol", "kill Carol Alice", "Alice: /pvp on", "Carol: /pvp off", "Alice: /pvpclan manage modify friendly_fire false");
        assertTrue(type("Alice: /pvpclan info Reds").contains("Friendly Fire: off"));
        assertTrue(type("Alice: /opvp backup load " + name.group(1)).contains("[SERVER]: Backup loaded: " + name.group(1)));
        String out = type("Alice: /heirs list", "Alice: /pvpstats kills", "Alice: /pvp status", "Alice: /pvpclan info Reds");
        assertTrue(out.contains("Bob") && !out.contains("Carol"), out);
        // Carol's toggle after the backup is undone too, so loading replaces player data beyond
        // the sender's own.
        assertTrue(type("Carol: /pvp status").contains("PvP is currently ON."));
        assertTrue(out.contains("Total PvP kills: 1"), out);
        assertTrue(out.contains("PvP is currently OFF"), out);
        assertTrue(out.contains("Friendly Fire: on"), out);
        assertTrue(type("Alice: /opvp backup load missing.zip").contains("Backup not found: missing.zip"));
    }

    @Test
    void cooldownSetAndResetForEveryTypeOperatorsOnly() throws Exception {
        start(null);
        // All six cooldown kinds accept set and reset for an online player and answer in the same
        // format.
        for (String kind : List.of("pvp", "pvp_drops_change", "pvp_drops_combat", "membership", "combat_mode", "respawn_protection")) {
            assertTrue(type("Alice: /opvp cooldown set " + kind + " Bob 20").contains("Set " + kind + " cooldown for Bob to 20 seconds."), kind);
            assertTrue(type("Alice: /opvp cooldown reset " + kind + " Bob").contains("Reset " + kind + " cooldown for Bob."), kind);
        }
        // A 100-second pvp cooldown blocks Bob's toggle until the operator resets it.
        type("Alice: /opvp cooldown set pvp Bob 100");
        assertTrue(type("Bob: /pvp off").contains("You must wait another"));
        type("Alice: /opvp cooldown reset pvp Bob");
        assertTrue(type("Bob: /pvp off").contains("PVP is now OFF"));
        // 301 is one past the accepted maximum of 300 seconds. An offline target and a
        // non-operator sender are refused separately.
        assertTrue(type("Alice: /opvp cooldown set pvp Bob 301").contains("between 0 and 300 seconds"));
        assertTrue(type("Alice: /opvp cooldown set pvp Nobody 5").contains("That player must be online."));
        assertTrue(type("Bob: /opvp cooldown set pvp Alice 5").contains("[Bob] [SERVER]: You don't have permission to use /opvp."));
    }

    @Test
    void infoComparesWithTheVersionEndpoint() throws Exception {
        // The endpoint serves whatever JSON the test writes to versions.json, so each case
        // rewrites the file before asking.
        Path list = dir.resolve("versions.json");
        VersionEndpoint endpoint = VersionEndpoint.start(list.toFile());
        try {
            start("update-check:\n  url: " + endpoint.url() + "\n");
            String current = server.plugin().getDescription().getVersion();
            // Each pair is a published Modern version and the expected reply: a higher version,
            // the running one, a lower one, and the running one with -beta, which is reported as
            // older than the running build.
            String[][] cases = {{"99.0.0-modern", "A newer Modern version is available on Modrinth: 99.0.0-modern"},
                    {current, "You are running the latest Modern version (" + current + ")."},
                    {"0.1.0-modern", "newer than the latest Modern version published on Modrinth (0.1.0-modern)."},
                    {current + "-beta", "newer than the latest Modern version published on Modrinth (" + current + "-beta)."}};
            for (String[] c : cases) {
                // The list also holds an Old entry with a much larger number for game version
                // 1.8.9. The expected replies only hold if that entry is left out of the
                // comparison.
                Files.writeString(list, "[{\"version_number\":\"" + c[0] + "\",\"name\":\"Modern\",\"game_versions\":[\"1.21.9\"]},"
                        + "{\"version_number\":\"999.0-old\",\"name\":\"Old\",\"game_versions\":[\"1.8.9\"]}]");
                // The version line prints at once; the comparison arrives later, so it is polled
                // with await.
                assertTrue(type("Alice: /opvp info").contains("[Alice] [OPVP] Version: " + current));
                assertTrue(await(c[1]).contains(c[1]), c[0]);
            }
        } finally {
            endpoint.stop();
        }
        // With the endpoint stopped, the request fails and the plugin says it could not determine
        // the status.
        type("Alice: /opvp info");
        assertTrue(await("Could not determine").contains("[Alice] [OPVP] Could not determine whether OPVP Modern is up to date."));
    }

    @Test
    void helpListsCommandsInEachLanguageAndSubcommandsNeedPermission() throws Exception {
        start(null);
        // Help is open to non-operators, but /opvp info is refused to them.
        assertTrue(type("Bob: /opvp help").contains("[Bob] /opvphelp - Show this command list."));
        assertTrue(type("Bob: /opvphelp").contains("[Bob] /heirs <add|remove|list> [player] - Protected-drop heirs."));
        assertTrue(type("Bob: /opvp info").contains("[Bob] [SERVER]: You don't have permission to use /opvp."));
        // The language change only applies after reload; the Polish and German help headers
        // confirm each switch.
        edit("config.yml", "language: en", "language: pl");
        type("Alice: /opvp reload");
        assertTrue(type("Alice: /opvphelp").contains("[Alice] [SERVER]: Komendy opvp:"));
        edit("config.yml", "language: pl", "language: de");
        type("Alice: /opvp reload");
        assertTrue(type("Alice: /opvp help").contains("[Alice] [SERVER]: opvp-Befehle:"));
    }

    @Test
    void changedPlayerAndClanDataAreSavedPeriodically() throws Exception {
        start(null);
        type("Alice: /pvp off", "Alice: /pvpclan create Reds");
        // Just after the commands, playerdata.yml does not yet hold the change, so saving is not
        // immediate. After 5.5 s both player and clan files hold it.
        assertFalse(read("data/playerdata.yml").contains("pvp: false"));
        type("wait 5.5");
        assertTrue(read("data/playerdata.yml").contains("pvp: false"));
        assertTrue(read("data/clans.properties").contains("Reds"));
    }
}
