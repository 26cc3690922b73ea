/*
 * Exercises rivalries end to end: challenges and refusals, ending by agreement or force, proposed
 * rules such as force PvP and force drops, goals and their results, persistence over a restart,
 * clan limits, the public API and the config switch. The overridden start prepends zero cooldowns
 * so tests may toggle /pvp and /pvpdrops freely. The helpers rivals and agree script the two-step
 * handshakes most tests need, and output is checked per player with the inherited sees.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.evrilor.opvp.api.OPVP;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** /rival: challenges, ending, rules, goals, persistence, clan and API checks, the on/off switch. */
class RivalJobsTest extends StandInTest {
    @Override
    protected void start(String config) throws Exception {
        // The caller's config is appended after the cooldown block so its own top-level keys, such
        // as commands, parse as separate sections; null adds nothing.
        super.start("cooldowns:\n  pvp-change-seconds: 0\n  pvpdrops-change-seconds: 0\n" + (config == null ? "" : config));
    }

    /** Alice and Bob join and become rivals. */
    void rivals() {
        // Alice joins as operator; the challenge uses /rival and Alice's confirmation is expected
        // once Bob accepts.
        run("join Alice op", "join Bob", "Alice: /rival challenge Bob");
        sees(run("Bob: /rival accept Alice"), "Alice", "You are now rivals with Bob.");
    }

    /** Alice proposes a rule or goal and Bob answers it. */
    List<String> agree(String rule, String answer) {
        // The proposal must first reach Bob with the accept-or-deny prompt; Bob's answer is then
        // typed and its output returned for the caller to check.
        sees(run("Alice: /rival rules Bob " + rule), "Bob", "Use /rivals rules Alice accept or deny.");
        return run("Bob: /rival rules Alice " + answer);
    }

    @Test
    void challengeAcceptDenyListAndRefusals() throws Exception {
        // The cap of two is reached at the end: Bob and Carol fill Alice's slots, so Alice cannot
        // challenge Dave and Dave cannot challenge her.
        start("commands:\n  MaxRivalsPerPlayer: 2\n");
        run("join Alice", "join Bob", "join Carol", "join Dave");
        sees(run("Alice: /rival challenge Alice"), "Alice", "You cannot challenge yourself.");
        sees(run("Alice: /rival challenge Nobody"), "Alice", "That player has not been seen on this server.");
        // Opening the clan lets Dave join without an invite, making Carol and Dave clan mates,
        // which blocks a rivalry between them.
        run("Carol: /pvpclan create Knights", "Carol: /pvpclan manage modify open_entry true", "Dave: /pvpclan join Knights");
        sees(run("Dave: /rival challenge Carol"), "Dave", "You cannot make a member of your clan your rival.");
        List<String> out = run("Alice: /rival challenge Bob");
        sees(out, "Alice", "You challenged Bob to become rivals.");
        sees(out, "Bob", "Alice challenged you to become rivals. Use /rivals accept Alice or /rivals deny Alice.");
        sees(run("Alice: /rival challenge Bob"), "Alice", "You have already challenged Bob.");
        sees(run("Bob: /rival accept Carol"), "Bob", "You do not have a rivalry request from that player.");
        // Accepting with lowercase alice still matches, and /rivals answers like /rival.
        out = run("Bob: /rivals accept alice");
        sees(out, "Bob", "You are now rivals with Alice.");
        sees(out, "Alice", "You are now rivals with Bob.");
        sees(run("Alice: /rival challenge Bob"), "Alice", "You are already rivals with Bob.");
        run("Carol: /rival challenge Alice");
        out = run("Alice: /rival deny Carol");
        sees(out, "Alice", "You denied Carol's rivalry challenge.");
        sees(out, "Carol", "Alice denied your rivalry challenge.");
        out = run("Alice: /rival list");
        sees(out, "Alice", "  - Bob");
        sees(out, "Alice", "No pending challenges.");
        // Tab completion for /rival end offers the current rival Bob.
        assertTrue(server.type("tab Alice /rival end ").contains("[tab] Bob"));
        run("Carol: /rival challenge Alice", "Alice: /rival accept Carol");
        sees(run("Alice: /rival challenge Dave"), "Alice", "You have reached the maximum number of rivals (2).");
        sees(run("Dave: /rival challenge Alice"), "Dave", "Alice has reached the maximum number of rivals (2).");
    }

    @Test
    void endNeedsBothSidesOrForce() throws Exception {
        start(null);
        rivals();
        // Only "force" is accepted after the name.
        sees(run("Alice: /rival end Bob maybe"), "Alice", "The only optional argument is 'force'.");
        // With no goals set, one side's /rival end ends the rivalry at once.
        sees(run("Alice: /rival end Bob"), "Bob", "Alice ended your rivalry.");
        sees(run("Alice: /rival end Bob"), "Alice", "That player is not your rival.");
        run("Alice: /rival challenge Bob", "Bob: /rival accept Alice");
        // Once a goal is active, ending needs both sides and a milestone goal cannot be forced;
        // with no kills either way the final result is a draw.
        agree("goals pvp_milestone kills 5", "accept");
        List<String> out = run("Alice: /rival end Bob");
        sees(out, "Alice", "Because active goals are set, Bob must also agree to end the rivalry.");
        sees(out, "Bob", "Alice wants to end your rivalry. Use /rivals end Alice to agree.");
        sees(run("Alice: /rival end Bob"), "Alice", "You already requested to end this rivalry.");
        sees(run("Alice: /rival end Bob force"), "Alice", "You cannot force-end this rivalry");
        out = run("Bob: /rival end Alice");
        sees(out, "Alice", "Bob ended your rivalry.");
        sees(out, "Alice", "Final goal result after the rivalry ended: draw. Category: kills");
        run("Alice: /rival challenge Bob", "Bob: /rival accept Alice");
        // A timed goal, by contrast, allows force ending, and Bob still receives a final result.
        agree("goals pvp_timed kills 1h", "accept");
        out = run("Alice: /rival end Bob force");
        sees(out, "Alice", "The rivalry was force-ended.");
        sees(out, "Bob", "Final goal result after a forced rivalry ending");
    }

    @Test
    void forcePvpAndForcePvpDropsRules() throws Exception {
        start(null);
        rivals();
        run("Bob: /pvp off", "Bob: /pvpdrops off", "give Bob DIAMOND 2");
        // Bob has PvP off, so the hit is cancelled before any forcepvp rule exists.
        sees(run("hit Alice Bob"), "Bob health", "cancelled");
        sees(run("Alice: /rival rules Bob forcepvp maybe"), "Alice", "Usage: /rivals rules Bob forcepvp <on|off>");
        // A denied proposal changes nothing, so the next hit is still cancelled.
        sees(agree("forcepvp on", "deny"), "Alice", "Bob denied your proposed rule change.");
        sees(run("hit Alice Bob"), "Bob health", "cancelled");
        sees(agree("forcepvp on", "accept"), "Alice", "Bob accepted your rivalry rule change.");
        sees(run("Alice: /rival rules Bob forcepvp on"), "Alice", "Force PvP is already enabled for this rivalry.");
        // Accepted force PvP overrides Bob's own off, so the hit lands for 1 damage; drops stay
        // kept until forcepvpdrops is accepted as well.
        sees(run("hit Alice Bob"), "Bob health", "19.0");
        assertFalse(run("kill Bob Alice").stream().anyMatch(l -> l.startsWith("[drop]")));
        run("respawn Bob");
        agree("forcepvpdrops on", "accept");
        List<String> out = run("kill Bob Alice");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[drop]") && l.endsWith("DIAMOND x2")), String.join("\n", out));
    }

    @Test
    void goalsProgressAndResults() throws Exception {
        start(null);
        // The objective is registered before goals are proposed so a custom goal can name it; it
        // is proposed as tsmined and reported as tsMined.
        Objective mined = Bukkit.getScoreboardManager().getMainScoreboard().registerNewObjective("tsMined", "dummy");
        rivals();
        // Three refusals in turn: an unknown metric, a fractional count, and a duration over a
        // year.
        sees(run("Alice: /rival rules Bob goals pvp_milestone deaths 1"), "Alice", "Unknown PvP metric. Use kills, rival_kills, or kd.");
        sees(run("Alice: /rival rules Bob goals pvp_milestone kills 1.5"), "Alice", "kills and rival_kills require a whole number.");
        sees(run("Alice: /rival rules Bob goals pvp_timed kills 400d"), "Alice", "Duration must be positive and use s, m, h or d");
        sees(agree("goals pvp_milestone kd 2", "deny"), "Bob", "You denied Alice's proposed rule change.");
        sees(agree("goals pvp_milestone kills 1", "accept"), "Bob", "Your rivalry goal with Alice has started.");
        agree("goals pvp_timed rival_kills 2s", "accept");
        // Completion filters the metrics by the typed k and lists them sorted.
        assertTrue(server.type("tab Alice /rival rules Bob goals pvp_milestone k").contains("[tab] kd, kill_streak, kills"));
        sees(run("Alice: /rival rules Bob goals pvp_milestone kill_streak 1"), "Bob", "Alice proposed a rivalry goal: increase the kill streak by 1.");
        sees(run("Bob: /rival rules Alice accept"), "Alice", "Your rivalry goal with Bob has started.");
        List<String> out = run("Alice: /rival get_goals Bob");
        sees(out, "Alice", "1. PvP milestone: kills");
        sees(out, "Alice", "2. PvP timed goal: rival kills");
        sees(out, "Alice", "3. PvP milestone: kill streak");
        // Three active goals is the cap, so a fourth proposal is refused.
        sees(run("Alice: /rival rules Bob goals pvp_milestone kd 2"), "Alice", "This rivalry already has 3 active goals.");
        // One kill meets the kills and kill streak milestones, and once the 2-second timer ends
        // the rival kills goal goes to Alice 1 to 0, so three win lines appear.
        out = run("kill Bob Alice", "wait 3.5");
        assertEquals(3, out.stream().filter(l -> l.equals("[Bob] [SERVER]: ⚔ Alice won the rivalry goal against Bob.")).count(), String.join("\n", out));
        sees(out, "Bob", "Result: Alice +1, Bob 0 | Category: rival kills.");
        sees(run("Alice: /rival get_goals Bob"), "Alice", "You currently have no active goals with Bob.");
        agree("goals custom_milestone tsmined 5", "accept");
        mined.getScore("Alice").setScore(5);
        // Alice's score reaches the target of 5; the wait gives the goal check time to see it.
        sees(run("wait 2"), "Bob", "Result: Alice 5/5, Bob 0/5 | Category: tsMined.");
    }

    @Test
    void rivalsRulesAndGoalsSurviveARestart() throws Exception {
        start(null);
        rivals();
        agree("forcepvp on", "accept");
        agree("goals pvp_timed kills 1h", "accept");
        // Both proposals are left unanswered before stopping, so the restart must keep pending
        // proposals as well as accepted rules and goals.
        run("Alice: /rival rules Bob forcepvpdrops on", "Alice: /rival rules Bob goals pvp_milestone kd 3");
        run("stop");
        // A new server starts in the same folder without rewriting config, so saved rivalry data
        // is read back.
        server = StandInServer.start(dir.toFile());
        run("join Alice", "join Bob", "Bob: /pvp off", "Bob: /pvpdrops off", "give Bob DIAMOND 2");
        sees(run("Alice: /rival list"), "Alice", "  - Bob");
        List<String> out = run("Bob: /rival rules Alice accept");
        sees(out, "Alice", "Bob accepted your rivalry rule change.");
        sees(out, "Alice", "Your rivalry goal with Bob has started.");
        out = run("Alice: /rival get_goals Bob");
        sees(out, "Alice", "1. PvP timed goal: kills");
        sees(out, "Alice", "2. PvP milestone: K/D — target: 3");
        // Bob's own PvP and drops are off after the restart, yet the hit lands and the diamonds
        // drop, showing the forced rules survived.
        sees(run("hit Alice Bob"), "Bob health", "19.0");
        out = run("kill Bob Alice");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[drop]") && l.endsWith("DIAMOND x2")), String.join("\n", out));
    }

    @Test
    void clanJoinRefusedAndApi() throws Exception {
        start(null);
        rivals();
        run("join Carol", "Bob: /pvpclan create Knights", "Bob: /pvpclan manage modify open_entry true");
        // Alice is kept out because the clan holds her rival Bob, while Carol, who has no rival
        // there, joins.
        sees(run("Alice: /pvpclan join Knights"), "Alice", "You cannot join or apply to a clan containing one of your rivals.");
        sees(run("Carol: /pvpclan join Knights"), "Carol", "You joined clan Knights.");
        // The API reports the same rivalry state the commands set up.
        assertTrue(OPVP.getAPI().areRivals(id("Alice"), id("Bob")));
        assertFalse(OPVP.getAPI().areRivals(id("Alice"), id("Carol")));
    }

    @Test
    void rivalsCanBeSwitchedOff() throws Exception {
        start("commands:\n  EnableRivals: false\n");
        run("join Alice", "join Bob");
        sees(run("Alice: /rival challenge Bob"), "Alice", "Rivalries are disabled by the server administrator.");
        sees(run("Bob: /rivals list"), "Bob", "Rivalries are disabled by the server administrator.");
    }

    @Test
    void durationsAreBoundedToAYear() {
        // Units are s, m, h and d in either case, so 5M is 300; 365d is 31536000 seconds and is
        // accepted, while 366d, zero, negatives, fractions, no unit, an unknown unit and null all
        // give zero or less.
        assertEquals(10L, RivalGoalSupport.parseDurationSeconds("10s"));
        assertEquals(300L, RivalGoalSupport.parseDurationSeconds("5M"));
        assertEquals(7200L, RivalGoalSupport.parseDurationSeconds("2h"));
        assertEquals(31536000L, RivalGoalSupport.parseDurationSeconds("365d"));
        for (String bad : new String[] {"366d", "0s", "-5m", "10", "m", "1.5h", "1w", null}) {
            assertTrue(RivalGoalSupport.parseDurationSeconds(bad) <= 0L, bad);
        }
    }
}
