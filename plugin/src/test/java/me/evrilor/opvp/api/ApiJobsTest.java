/*
 * Each test types server lines such as joins, hits, kills and chat commands, then reads the
 * resulting state back through the OPVPApi object that OPVP.getAPI returns. The private start
 * helper boots a server on the test directory and runs the lines before it fetches the API, so
 * every query sees state those lines built.
 */
package me.evrilor.opvp.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.StandInTest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The public API as another plugin calls it, after typed lines have made the state. */
class ApiJobsTest extends StandInTest {
    /**
     * The API is fetched after run because getAPI throws IllegalStateException while the plugin is
     * not enabled, as the first test shows.
     */
    private OPVPApi start(String... lines) {
        server = StandInServer.start(dir.toFile());
        run(lines);
        return OPVP.getAPI();
    }

    @Test
    void availableOnlyWhileEnabled() {
        assertFalse(OPVP.isAvailable());
        // The failure message tells the calling plugin to declare a dependency on opvp.
        IllegalStateException before = assertThrows(IllegalStateException.class, OPVP::getAPI);
        assertTrue(before.getMessage().contains("depend: [opvp]"));
        OPVPApi api = start();
        assertTrue(OPVP.isAvailable());
        assertEquals("1.0", api.getApiVersion());
        assertEquals("1.4.0-modern", api.getPluginVersion());
        // Stopping the server makes the plugin unavailable again, so getAPI goes back to throwing.
        server.stop();
        server = null;
        assertFalse(OPVP.isAvailable());
        assertThrows(IllegalStateException.class, OPVP::getAPI);
    }

    @Test
    void pvpAndDropFlagsAndCombat() {
        OPVPApi api = start("join Alice", "join Bob", "Bob: /pvpdrops off");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertTrue(api.isPvpEnabled(id("Alice")));
        assertFalse(api.isPvpDropsEnabled(id("Bob")));
        assertFalse(api.isInCombat(id("Alice")));
        assertEquals(0L, api.getPostCombatCooldownRemaining(alice));
        // The first name is the attacker. In the later "hit Bob Alice" line, it is Alice's health
        // change that gets cancelled.
        server.type("hit Alice Bob 2");
        assertTrue(api.isInCombat(id("Alice")) && api.isInCombat(id("Bob")));
        long left = api.getPostCombatCooldownRemaining(alice);
        // The remaining time is in milliseconds. The check only requires it to be above 300 000
        // and at most 315 000, so it does not pin one exact length.
        assertTrue(left > 300_000L && left <= 315_000L, "remaining " + left);
        // The Direct setters override what players chose by command, so Bob's earlier /pvpdrops
        // off reads as on afterwards.
        api.setPvpEnabledDirect(alice, false);
        api.setPvpDropsEnabledDirect(Bukkit.getPlayerExact("Bob"), true);
        assertFalse(api.isPvpEnabled(id("Alice")));
        assertTrue(api.isPvpDropsEnabled(id("Bob")));
        assertTrue(server.type("hit Bob Alice 2").contains("[Alice health] cancelled"));
        // The setter rejects a null player, while the query just answers false.
        assertThrows(IllegalArgumentException.class, () -> api.setPvpEnabledDirect(null, true));
        assertFalse(api.isPvpEnabled(null));
    }

    @Test
    void killsDeathsAssistsStreaksAndNames() {
        // Kill lines name the victim first and the killer second, so Alice kills Bob. Carol's
        // earlier hit on Bob earns her the assist.
        OPVPApi api = start("join Alice", "join Bob", "join Carol", "hit Carol Bob 3", "kill Bob Alice");
        UUID alice = id("Alice");
        UUID bob = id("Bob");
        assertEquals(1, api.getKills(alice));
        assertEquals(1, api.getDeaths(bob));
        assertEquals(0, api.getDeaths(alice));
        assertEquals(1, api.getAssists(id("Carol")));
        assertEquals(1, api.getCurrentKillStreak(alice));
        assertEquals(Map.of(bob, 1), api.getKillsByVictim(alice));
        assertEquals(Map.of(alice, 1), api.getDeathsByKiller(bob));
        assertThrows(UnsupportedOperationException.class, () -> api.getKillsByVictim(alice).clear());
        server.type("quit Bob");
        // The lookup works after Bob has quit and with a lower-case name.
        assertEquals(bob, api.resolvePlayer("bob"));
        assertEquals("Bob", api.getKnownPlayerName(bob));
        assertNull(api.resolvePlayer(null));
        assertTrue(api.getKillsByVictim(bob).isEmpty());
    }

    @Test
    void clansRivalsAndBounties() {
        // The last three lines set a bounty: Alice picks slot 0, where her 2 diamonds are, and
        // confirms with yes.
        OPVPApi api = start("join Alice", "join Bob", "Alice: /pvpclan create Reds",
                "Alice: /rivals challenge Bob", "Bob: /rivals accept Alice",
                "give Alice DIAMOND 2", "Alice: /bounty set Bob", "Alice: 0", "Alice: yes");
        UUID alice = id("Alice");
        UUID bob = id("Bob");
        ClanInfo clan = api.getClan(alice);
        assertEquals("Reds", clan.getName());
        assertEquals(alice, clan.getOwner());
        assertTrue(clan.getMembers().contains(alice));
        assertNull(api.getClan(bob));
        assertEquals(1, api.getClans().size());
        // Rivalry holds in both directions, and a null partner gives false.
        assertTrue(api.areRivals(alice, bob) && api.areRivals(bob, alice));
        assertFalse(api.areRivals(alice, null));
        List<BountyInfo> bounties = api.getBounties(bob);
        assertEquals(1, bounties.size());
        assertEquals("Alice", bounties.get(0).getSetterName());
        assertEquals(2, bounties.get(0).getReward().getAmount());
        assertTrue(api.getBounties(alice).isEmpty());
        List<BountyTargetSummary> board = api.getBountyLeaderboard(5);
        assertEquals(1, board.size());
        assertEquals("Bob", board.get(0).getTargetName());
        assertEquals(2, board.get(0).getTotalItemUnits());
        // A limit of 0 gives an empty board even though one target exists.
        assertTrue(api.getBountyLeaderboard(0).isEmpty());
    }
}
