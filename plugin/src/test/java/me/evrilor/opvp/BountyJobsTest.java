/*
 * Exercises bounties, which are set through a chat conversation: the set command asks for a slot,
 * the slot reply names the item and asks for confirmation, and yes or no ends it. start joins
 * Alice, Bob and Carol without operator rights. Items are given from the console, and the bounties
 * are then checked through list, leaderboard, kills and a restart. setBounty runs the whole
 * conversation and asserts each prompt, so a broken step fails at the right place.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** /bounty list|set|leaderboard, escrow and payout, from the start class. */
class BountyJobsTest extends StandInTest {
    @Override
    protected void start(String config) throws Exception {
        super.start(config);
        type("join Alice");
        type("join Bob");
        type("join Carol");
    }

    /**
     * Returns the output of the final yes, which holds the confirmation and the broadcast for the
     * caller to check.
     */
    private String setBounty(String setter, String target, String slot) {
        assertTrue(type(setter + ": /bounty set " + target).contains("type its slot number in chat"));
        assertTrue(say(setter, slot).contains("Confirm? Type yes or no."));
        return say(setter, "yes");
    }

    @Test
    void setMovesTheItemIntoEscrowAndListShowsIt() throws Exception {
        start(null);
        type("give Alice DIAMOND 3");
        assertTrue(type("Alice: /bounty set Bob").contains("[Alice] [SERVER]: 💰 Put the bounty reward in your inventory, then type its slot number in chat."));
        assertTrue(say("Alice", "0").contains("[Alice] [SERVER]: 💰 Selected 3x diamond. Confirm? Type yes or no."));
        String done = say("Alice", "yes");
        assertTrue(done.contains("[Alice] [SERVER]: 💰 Bounty set on Bob. The item was safely moved into escrow."));
        assertTrue(done.contains("[broadcast] [SERVER]: 💰 Alice placed a valuable bounty on Bob: 3x diamond."));
        assertTrue(type("Alice: /bounty list").contains("Bob — 3x diamond (Alice)"));
        // Slot 0 is now empty, which shows the diamonds left Alice's inventory when they went into
        // escrow.
        assertTrue(type("Alice: /bounty set Carol").contains("type its slot number"));
        assertTrue(say("Alice", "0").contains("That slot is empty."));
    }

    @Test
    void killerReceivesTheBountyItems() throws Exception {
        start(null);
        type("give Alice DIAMOND 3");
        setBounty("Alice", "Bob", "0");
        // Carol kills Bob and receives the reward. Killing Carol afterwards drops DIAMOND x3,
        // which proves the items reached her inventory.
        assertTrue(type("kill Bob Carol").contains("[broadcast] [SERVER]: 💰 Carol claimed 1 bounty reward(s) for killing Bob."));
        assertTrue(type("Alice: /bounty list").contains("There are no active bounties."));
        assertTrue(type("kill Carol").contains("[drop] #1 DIAMOND x3"));
    }

    @Test
    void leaderboardRanksTargetsByBounties() throws Exception {
        start(null);
        // Alice ends up with stone in slot 0 and diamond in slot 1, and Carol with stone in slot
        // 0. This gives Carol one bounty (5 stone) and Bob two (1 diamond, 2 stone).
        type("give Alice STONE 5");
        type("give Alice DIAMOND 1");
        type("give Carol STONE 2");
        setBounty("Alice", "Carol", "0");
        setBounty("Alice", "Bob", "1");
        setBounty("Carol", "Bob", "0");
        String board = type("Alice: /bounty leaderboard");
        assertTrue(board.contains("[Alice] [SERVER]: Top bounty targets (by active bounties):"));
        // Item order inside Bob's entry is not fixed, so both orders pass. Ranking by count puts
        // Bob (2) above Carol (1).
        assertTrue(board.contains("#1 Bob - 2 bounties [1x diamond, 2x stone]") || board.contains("#1 Bob - 2 bounties [2x stone, 1x diamond]"));
        assertTrue(board.contains("#2 Carol - 1 bounties [5x stone]"));
        assertTrue(board.indexOf("#1 Bob") < board.indexOf("#2 Carol"));
    }

    @Test
    void limitsWrongSlotsAndNoAreRefusedAndTheItemStays() throws Exception {
        // Both limits are set to 1, so a second bounty by Alice, or a second one on Bob, is
        // refused.
        start("commands:\n  MaxBountiesSetPerPlayer: 1\n  MaxBountiesOnPlayer: 1\n");
        type("give Alice STONE 5");
        type("give Carol STONE 2");
        type("Alice: /bounty set Bob");
        // Bad replies keep the conversation open: text, the out-of-range slot 99 and the empty
        // slot 7 each get a message before slot 0 is accepted.
        assertTrue(say("Alice", "abc").contains("Type a valid slot number."));
        assertTrue(say("Alice", "99").contains("The slot must be between 0 and "));
        assertTrue(say("Alice", "7").contains("That slot is empty."));
        assertTrue(say("Alice", "0").contains("Selected 5x stone."));
        assertTrue(say("Alice", "no").contains("[Alice] [SERVER]: 💰 Bounty creation cancelled."));
        assertTrue(type("Alice: /bounty list").contains("There are no active bounties."));
        // The cancel left the stone in slot 0, so the same slot now works.
        assertTrue(setBounty("Alice", "Bob", "0").contains("Bounty set on Bob."));
        assertTrue(type("Alice: /bounty set Carol").contains("You have reached the maximum number of active bounties you can set (1)."));
        assertTrue(type("Carol: /bounty set Bob").contains("That player already has the maximum number of active bounties (1)."));
        assertTrue(type("Alice: /bounty set Alice").contains("You cannot place a bounty on yourself."));
        assertTrue(type("Alice: /bounty set").contains("Usage: /bounty <list|leaderboard|set <player>>"));
    }

    @Test
    void disabledBountiesRefuseTheCommand() throws Exception {
        start("commands:\n  EnableBounties: false\n");
        assertTrue(type("Alice: /bounty list").contains("[Alice] [SERVER]: 💰 The bounty system is disabled."));
        // Both subcommands are refused while bounties are disabled; only the list reply carries
        // the money-bag prefix.
        assertTrue(type("Alice: /bounty leaderboard").contains("[Alice] [SERVER]: The bounty system is disabled."));
    }

    @Test
    void escrowSurvivesARestart() throws Exception {
        start(null);
        type("give Alice DIAMOND 2");
        setBounty("Alice", "Bob", "0");
        // The escrow has to come back from disk after a restart.
        server.stop();
        server = StandInServer.start(dir.toFile());
        type("join Alice");
        assertTrue(type("Alice: /bounty list").contains("Bob — 2x diamond (Alice)"));
        // Killing Alice drops nothing, so the escrowed diamonds did not return to her inventory.
        assertFalse(type("kill Alice").contains("[drop]"));
    }
}
