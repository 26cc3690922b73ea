/*
 * Clan battles are driven end to end by typing chat commands as players and checking which player
 * receives which message. Three helpers build two clans, start a battle between them and agree a
 * goal. Tests call them in that order after start, because a battle needs both clans and a goal
 * needs a running battle. The tests cover challenge, decline and end rules, goal checks and
 * progress display, results for players who are offline, a restart, the admin role, and turning
 * battles off in configuration.
 */
package me.evrilor.opvp.battles;

import java.util.List;

import me.evrilor.opvp.StandInTest;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Clan battles (/pvpclan manage battle ..., get_goals) through the stand-in server. */
class ClanBattleJobsTest extends StandInTest {
    /** Knights (owner Alice, member Carol) and Rooks (owner Bob, member Dave). */
    void clans() {
        // Setting open_entry to true lets Carol and Dave join at once, with no application for the
        // owner to accept.
        run("join Alice", "join Bob", "join Carol", "join Dave",
                "Alice: /pvpclan create Knights", "Alice: /pvpclan manage modify open_entry true",
                "Bob: /pvpclan create Rooks", "Bob: /pvpclan manage modify open_entry true",
                "Carol: /pvpclan join Knights", "Dave: /pvpclan join Rooks");
    }

    void battle() {
        run("Alice: /pvpclan manage battle challenge Rooks");
        // The accepting clan is named first in the start message, so Rooks comes before Knights.
        sees(run("Bob: /pvpclan manage battle accept Knights"), "Alice", "Clan battle started: Rooks vs Knights.");
    }

    /**
     * Alice proposes for Knights and Bob accepts for Rooks. Carol seeing the acceptance shows that
     * members of the proposing clan are told too. The title is the display text the plugin builds
     * from the type, metric and value.
     */
    void goal(String type, String metric, String value, String title) {
        sees(run("Alice: /pvpclan manage battle set_goals Rooks " + type + " " + metric + " " + value), "Bob",
                "Knights proposed a clan-battle goal: " + title);
        sees(run("Bob: /pvpclan manage battle set_goals Knights accept"), "Carol", "Clan battle goal accepted: " + title);
    }

    @Test
    void challengeAcceptDeclineEnd() throws Exception {
        start(null);
        clans();
        List<String> out = run("Alice: /pvpclan manage battle challenge Rooks");
        sees(out, "Alice", "Your clan challenged Rooks to a clan battle.");
        sees(out, "Bob", "Knights challenged your clan to a battle.");
        // Alice cannot accept her own clan's challenge, because only Rooks has a pending challenge
        // from Knights.
        sees(run("Alice: /pvpclan manage battle accept Rooks"), "Alice", "There is no pending clan-battle challenge from that clan.");
        sees(run("Bob: /pvpclan manage battle decline Knights"), "Alice", "Rooks declined the clan-battle challenge from Knights.");
        battle();
        sees(run("Alice: /pvpclan manage battle challenge Rooks"), "Alice", "Your clans are already in a battle.");
        // With no goals set, one side's end stops the battle at once, and Dave in the other clan
        // hears about it.
        sees(run("Alice: /pvpclan manage battle end Rooks"), "Dave", "The clan battle between Knights and Rooks ended.");
        battle();
        goal("pvp_timed", "kills", "1h", "highest combined kills gain in 1h");
        // Once a goal is active, a plain end needs the other clan to agree, while force ends the
        // battle on one side's word.
        sees(run("Alice: /pvpclan manage battle end Rooks"), "Alice", "Rooks must also agree to end the clan battle.");
        sees(run("Alice: /pvpclan manage battle end Rooks force"), "Bob", "The clan battle between Knights and Rooks was force-ended.");
        sees(run("Alice: /pvpclan manage battle end Rooks"), "Alice", "Your clan is not in a battle with that clan.");
    }

    @Test
    void setGoalsAndGetGoals() throws Exception {
        start(null);
        // The objective exists before the clans do. Alice's score of 3 is already set when the
        // custom goal is added later.
        Objective ts = Bukkit.getScoreboardManager().getMainScoreboard().registerNewObjective("tsKills", "dummy");
        ts.getScore("Alice").setScore(3);
        clans();
        battle();
        // Each rejected proposal hits one check: an unknown type, a zero duration, a fractional
        // count for kills, and a scoreboard metric for which no objective named kills exists.
        sees(run("Alice: /pvpclan manage battle set_goals Rooks pvp_sprint kills 5"), "Alice", "Unknown goal type.");
        sees(run("Alice: /pvpclan manage battle set_goals Rooks pvp_timed kills 0s"), "Alice", "Duration must be positive");
        sees(run("Alice: /pvpclan manage battle set_goals Rooks pvp_milestone kills 1.5"), "Alice", "kills and clan_kills require a whole number");
        sees(run("Alice: /pvpclan manage battle set_goals Rooks custom_milestone kills 5"), "Alice", "That scoreboard objective is unavailable.");
        // The metric clan_kills is shown as rival_kills in the goal title.
        sees(run("Alice: /pvpclan manage battle set_goals Rooks pvp_milestone clan_kills 3"), "Alice",
                "Goal proposal sent to Rooks: gain 3 combined rival_kills.");
        // After this refusal the proposal is still pending, which is why Bob can deny it next.
        sees(run("Alice: /pvpclan manage battle set_goals Rooks accept"), "Alice", "Your clan cannot accept its own goal proposal.");
        sees(run("Bob: /pvpclan manage battle set_goals Knights deny"), "Carol", "Rooks denied the pending clan-battle goal proposal.");
        goal("pvp_timed", "kd", "10m", "highest combined kd gain in 10m");
        goal("pvp_milestone", "kills", "5", "gain 5 combined kills");
        List<String> out = run("Alice: /pvpclan manage battle get_goals Rooks");
        sees(out, "Alice", "Active clan-battle goals with Rooks:");
        sees(out, "Alice", "1. highest combined kd gain in 10m");
        sees(out, "Alice", "2. gain 5 combined kills");
        // PvP milestones count gains since the goal began, hence the + sign and the 0 at the
        // start.
        sees(out, "Alice", "Knights: +0/5 | Rooks: +0/5");
        // The metric tskills finds the tsKills objective even though the case differs.
        goal("custom_milestone", "tskills", "5", "reach 5 combined in tsKills");
        // Custom milestones show the summed score rather than a gain, so Alice's earlier 3 counts
        // at once.
        sees(run("Alice: /pvpclan manage battle get_goals Rooks"), "Alice", "Knights: 3/5 | Rooks: 0/5");
        ts.getScore("Carol").setScore(2);
        // Carol's 2 brings Knights to 3 + 2 = 5, which meets the target. The win shows up in the
        // output of the wait, not at the moment the score is set.
        sees(run("wait 1.5"), "Dave", "Knights won the clan-battle goal against Rooks. Knights: 5/5 | Rooks: 0/5.");
        // Plain /pvpclan get_goals is open to a member like Dave, while the manage form is limited
        // to owners and admins.
        out = run("Dave: /pvpclan get_goals Knights");
        sees(out, "Dave", "Active clan-battle goals with Knights:");
        sees(out, "Dave", "1. highest combined kd gain in 10m");
        sees(run("Dave: /pvpclan manage battle get_goals Knights"), "Dave",
                "Only the clan owner or a clan admin can manage clan battles.");
    }

    @Test
    void killsCountAndResultsReachTheOfflineOwner() throws Exception {
        start(null);
        clans();
        battle();
        goal("pvp_milestone", "clan_kills", "1", "gain 1 combined rival_kills");
        goal("pvp_timed", "kills", "2s", "highest combined kills gain in 2s");
        // Bob and Carol go offline before Alice kills Dave, so Bob's results wait until he joins
        // again.
        List<String> out = run("quit Bob", "quit Carol", "kill Dave Alice", "Alice: /pvpclan get_goals Rooks", "wait 2.5");
        // The timed goal has no target, so its progress shows only the gains.
        sees(out, "Alice", "Knights: +1 | Rooks: +0");
        // The one-kill milestone is decided by the kill itself. The timed result arrives once its
        // 2 s have run out during the wait.
        sees(out, "Dave", "Knights won the clan-battle goal against Rooks. Knights: +1/1 | Rooks: +0/1.");
        sees(out, "Alice", "Knights won the clan-battle goal against Rooks. Knights: +1 | Rooks: +0");
        out = run("join Bob");
        sees(out, "Bob", "Knights won the clan-battle goal against Rooks. Knights: +1/1 | Rooks: +0/1.");
        sees(out, "Bob", "Knights won the clan-battle goal against Rooks. Knights: +1 | Rooks: +0");
        // Both goals have been decided, so none remain active.
        sees(run("Bob: /pvpclan manage battle get_goals Knights"), "Bob", "You currently have no active goals with Knights.");
    }

    @Test
    void survivesRestartSwitchAndRoles() throws Exception {
        start(null);
        clans();
        // Carol is a plain member until Alice makes her an admin, and only then may she challenge.
        sees(run("Carol: /pvpclan manage battle challenge Rooks"), "Carol",
                "Only the clan owner or a clan admin can manage clan battles.");
        run("Alice: /pvpclan manage modify admins add Carol");
        sees(run("Carol: /pvpclan manage battle challenge Rooks"), "Carol", "Your clan challenged Rooks to a clan battle.");
        sees(run("Bob: /pvpclan manage battle accept Knights"), "Alice", "Clan battle started: Rooks vs Knights.");
        goal("pvp_milestone", "kills", "4", "gain 4 combined kills");
        // Restarting on the same directory keeps the battle and its agreed goal.
        server.stop();
        server = StandInServer.start(dir.toFile());
        run("join Alice", "join Carol");
        sees(run("Carol: /pvpclan manage battle get_goals Rooks"), "Carol", "1. gain 4 combined kills");
        server.stop();
        // With battles turned off in configuration, every battle command is refused with the same
        // message, including the member form of get_goals.
        start("clans:\n  EnableClanBattles: false\n");
        run("join Alice");
        sees(run("Alice: /pvpclan manage battle get_goals Rooks"), "Alice", "Clan battles are disabled on this server.");
        sees(run("Alice: /pvpclan get_goals Rooks"), "Alice", "Clan battles are disabled on this server.");
        sees(run("Alice: /pvpclan manage battle accept Rooks"), "Alice", "Clan battles are disabled on this server.");
    }
}
