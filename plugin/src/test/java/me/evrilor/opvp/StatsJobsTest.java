/*
 * Checks /pvpstats subcommands, their persistence across restarts, the health display under names
 * and the group fight log. Most tests use fight, where Carol deals 3 and Alice 5 to Bob before
 * Alice kills him, then read the figures back for online, offline and restarted players. Language
 * and display settings come from start's config argument or from editing config.yml between
 * restarts.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /pvpstats (kills, deaths, K/D, damage, leaderboard, streaks, assists), restarts and the displays. */
class StatsJobsTest extends StandInTest {
    /** Alice and Carol hit Bob, Alice kills him. */
    private void fight() {
        // Bob takes 8 damage in all, Alice gets the kill and Carol's earlier hit makes her an
        // assister.
        type("join Alice", "join Bob", "join Carol", "hit Carol Bob 3", "hit Alice Bob 5", "kill Bob Alice");
    }

    @Test
    void killsDeathsAndKd() throws Exception {
        start(null);
        fight();
        String kills = type("Alice: /pvpstats kills");
        // One kill in total, listed once under Bob as victim.
        assertTrue(kills.contains("Kill registry: Alice") && kills.contains("Total PvP kills: 1") && kills.contains("- Bob: 1"), kills);
        String deaths = type("Alice: /pvpstats deaths Bob");
        assertTrue(deaths.contains("Death registry: Bob") && deaths.contains("PvP deaths: 1") && deaths.contains("- Alice: 1"), deaths);
        // With one kill and no deaths, Alice's K/D reads 1.00.
        assertTrue(type("Alice: /pvpstats kd").contains("Your K/D: 1.00"));
        type("quit Bob");
        // After Bob quits, his stats are still read as an offline player.
        String offline = type("Alice: /pvpstats kills Bob");
        assertTrue(offline.contains("Kill registry: Bob") && offline.contains("Total PvP kills: 0"), offline);
        assertTrue(type("Alice: /pvpstats deaths Bob").contains("Total deaths: 1"));
    }

    @Test
    void damageStatistics() throws Exception {
        start(null);
        fight();
        assertTrue(type("Alice: /pvpstats damage_dealt").contains("Total damage dealt: 5.0"));
        // Bob's damage taken sums Carol's 3 and Alice's 5 into 8.0.
        assertTrue(type("Alice: /pvpstats damage_taken Bob").contains("Total damage taken: 8.0"));
        type("quit Carol");
        assertTrue(type("Alice: /pvpstats damage_dealt Carol").contains("Total damage dealt: 3.0"));
    }

    @Test
    void leaderboardAndHelp() throws Exception {
        start(null);
        fight();
        String board = type("Alice: /pvpstats leaderboard");
        assertTrue(board.contains("Top kills:\n[Alice] 1. Alice — 1"), board);
        // Only players with a PvP death qualify, so Bob with one death and no kills shows 0.00 and
        // Alice does not appear.
        assertTrue(board.contains("Top K/D (players with at least 1 PvP death):\n[Alice] 1. Bob — 0.00"), board);
        String help = type("Alice: /pvpstats help");
        for (String part : new String[] {"/pvpstats kills - ", "/pvpstats kd - ", "/pvpstats leaderboard - ",
                "/pvpstats kill_streak [player] - shows the current and best kill streak.", "/pvpstats assists [player] - "}) {
            assertTrue(help.contains(part), help);
        }
    }

    @Test
    void killStreaks() throws Exception {
        start(null);
        fight();
        // Alice's second kill raises her streak to 2; Bob killing her resets the current streak to
        // 0 while the best stays 2.
        type("respawn Bob", "kill Carol Alice");
        assertTrue(type("Bob: /pvpstats kill_streak Alice").contains("Alice - current streak: 2, best: 2"));
        type("kill Alice Bob");
        assertTrue(type("Bob: /pvpstats kill_streak Alice").contains("Alice - current streak: 0, best: 2"));
        assertTrue(type("Alice: /pvpstats kill_streak").contains("Alice - current streak: 0, best: 2"));
    }

    @Test
    void killStreakTextsInPolishAndGerman() throws Exception {
        start("language: pl\n");
        fight();
        assertTrue(type("Alice: /pvpstats kill_streak").contains("Alice - obecna seria: 1, najlepsza: 1"));
        assertTrue(type("Alice: /pvpstats help").contains("/pvpstats kill_streak [gracz] - pokazuje obecną i najlepszą serię zabójstw."));
        // The server is stopped before config.yml is edited; replace keeps every other key, and
        // the streak of 1 from the Polish run is read back in German.
        server.stop();
        server = null;
        Files.writeString(dir.resolve("plugins/opvp/config.yml"),
                Files.readString(dir.resolve("plugins/opvp/config.yml")).replace("language: pl", "language: de"));
        start(null);
        type("join Alice");
        assertTrue(type("Alice: /pvpstats kill_streak").contains("Alice - aktuelle Serie: 1, beste: 1"));
    }

    @Test
    void assists() throws Exception {
        start(null);
        fight(); // Alice dealt more damage than Carol, Carol still assisted
        assertTrue(type("Alice: /pvpstats assists Carol").contains("Carol assists: 1"));
        assertTrue(type("Alice: /pvpstats assists").contains("Alice assists: 0"));
        // Two names are one too many, so usage is shown.
        assertTrue(type("Alice: /pvpstats assists a b").contains("Usage: /pvpstats assists [player]"));
    }

    @Test
    void statsSurviveRestart() throws Exception {
        start(null);
        fight();
        server.stop();
        // start(null) reuses the folder and its config, so stats must come back from saved data.
        start(null);
        type("join Alice");
        assertTrue(type("Alice: /pvpstats kills").contains("- Bob: 1"));
        assertTrue(type("Alice: /pvpstats deaths Bob").contains("- Alice: 1"));
        assertTrue(type("Alice: /pvpstats kill_streak").contains("current streak: 1, best: 1"));
        assertTrue(type("Alice: /pvpstats assists Carol").contains("Carol assists: 1"));
        assertTrue(type("Alice: /pvpstats damage_dealt").contains("Total damage dealt: 5.0"));
        assertTrue(type("Alice: /pvpstats leaderboard").contains("1. Alice — 1"));
    }

    @Test
    void healthUnderNameGroupFightLogAndDeathLocation() throws Exception {
        start(null);
        type("join Alice", "join Bob");
        // By default health shows as points: 20 minus 4 is 16, and healing 2 gives 18.
        assertTrue(type("hit Alice Bob 4").contains("[Bob score] ❤: 16"));
        assertTrue(type("heal Bob 2").contains("[Bob score] ❤: 18"));
        type("join Carol", "hit Carol Bob 2");
        // Bob was hit by both Alice and Carol, so the log records a 2 against 1 fight; it is read
        // only after stopping the server.
        assertTrue(type("kill Bob Alice").contains("[Bob] [OPVP] Death location: world (0, 64, 0)"));
        server.stop();
        server = null;
        String log = Files.readString(dir.resolve("plugins/opvp/group_fights/group_fights.log"), StandardCharsets.UTF_8);
        assertTrue(log.contains("Possible uneven group fight") && log.contains("Larger group (2): Alice") && log.contains("Smaller group (1): Bob"), log);
    }

    @Test
    void heartsModeAndDisplayOff() throws Exception {
        start("display:\n  HealthUnderNameMode: hearts\n");
        type("join Alice", "join Bob");
        // Hearts mode halves health: 15 shows as 8 and 18 shows as 9, so a half is rounded up
        // here.
        assertTrue(type("hit Alice Bob 5").contains("[Bob score] ❤: 8"));
        assertTrue(type("heal Bob 3").contains("[Bob score] ❤: 9"));
        server.stop();
        server = null;
        start("display:\n  HealthUnderName: false\n");
        // With the display off, joining sends no score line.
        assertFalse(type("join Alice").contains("score]"));
    }

    @Test
    void errorPaths() throws Exception {
        start(null);
        type("join Alice");
        assertTrue(type("console: /pvpstats kills").contains("[console] [SERVER]: This command can only be used by a player."));
        // The console is refused with different texts by these two subcommands.
        assertTrue(type("console: /pvpstats kill_streak").contains("[console] Players only."));
        assertTrue(type("Alice: /pvpstats kd Bob").contains("/pvpstats kd does not accept a player name."));
        assertTrue(type("Alice: /pvpstats").contains("Usage: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [player]"));
    }
}
