/*
 * Item rewards for rival goals and clan battle goals are set up through a chat dialog: a command
 * asks for an inventory slot, a slot number follows, and yes confirms. Once both sides have
 * deposited matching items, the items leave the inventories into escrow and are paid to the
 * winner. They go back on a draw, a decline, an ended rivalry or battle, or a goal that ends
 * without an agreement. Helpers start the server with named players, create rivals with agreed
 * goals, walk the offer dialog and read inventory slots to see where the items ended up.
 */
package me.evrilor.opvp.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import me.evrilor.opvp.StandInTest;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Item rewards of rival goals and clan battle goals, held in escrow, from the start class. */
class GoalRewardsTest extends StandInTest {
    private void startWith(String... players) throws Exception {
        start(null);
        for (String player : players) type("join " + player);
    }

    private ItemStack slot(String player, int slot) {
        // This reads the slot through the plugin's own server, and an empty slot reads as null,
        // which the assertions below rely on.
        return ((JavaPlugin) server.plugin()).getServer().getPlayerExact(player).getInventory().getItem(slot);
    }

    private void rivalsWithGoals(String... goals) {
        type("Alice: /rivals challenge Bob");
        type("Bob: /rivals accept Alice");
        // Each goal must be accepted before the next is proposed, and the assertion fails at once
        // if a goal did not start.
        for (String goal : goals) {
            type("Alice: /rivals rules Bob goals " + goal);
            assertTrue(type("Bob: /rivals rules Alice accept").contains("has started"));
        }
    }

    /** Alice offers slot 0 for the goal; Bob deposits his slot 0 when he accepts. */
    private String offer(String who, String command, String slot) {
        // The steps run in a fixed order: command, slot number, then yes. The returned text is the
        // output of the final yes.
        assertTrue(type(who + ": " + command).contains("then type its slot number in chat."));
        assertTrue(say(who, slot).contains("Confirm with yes or no."));
        return say(who, "yes");
    }

    @Test
    void rivalRewardIsAcceptedHeldInEscrowAndSurvivesARestart() throws Exception {
        startWith("Alice", "Bob");
        rivalsWithGoals("pvp_milestone kills 1");
        type("give Alice DIAMOND 2");
        type("give Bob DIAMOND 2");
        // The give lines put each player's 2 diamonds into slot 0, which is the slot offered here.
        String offered = offer("Alice", "/rivals rules Bob goal_reward", "0");
        assertTrue(offered.contains("[Alice] [SERVER]: 💰 Reward offered for PvP milestone: 1 kills. Your rival must accept and deposit 2x diamond."));
        assertTrue(offered.contains("[Bob] [SERVER]: 💰 Alice wants to set 2x diamond per player as the reward for PvP milestone: 1 kills. Use /rivals rules Alice goal_reward accept or decline."));
        assertTrue(type("Bob: /rivals rules Alice goal_reward accept").contains("[Bob] [SERVER]: 💰 Put the matching reward (2x diamond) in your inventory, then type its slot number in chat."));
        say("Bob", "0");
        String accepted = say("Bob", "yes");
        assertTrue(accepted.contains("[Bob] [SERVER]: 💰 Goal reward accepted. Both items are now held safely in escrow."));
        assertTrue(accepted.contains("[Alice] [SERVER]: 💰 Bob accepted the reward for PvP milestone: 1 kills. The winner will receive both items."));
        // Both slot 0s are empty once the matching items are held in escrow.
        assertNull(slot("Alice", 0));
        assertNull(slot("Bob", 0));

        server.stop();
        // The escrow is written to the data file by stop. The check only looks for a line after
        // the first that starts with R|.
        assertTrue(Files.readString(dir.resolve("plugins/opvp/data/rival-goal-rewards.dat")).contains("\nR|"));
        startWith("Alice", "Bob");
        String won = type("kill Bob Alice") + type("wait 1.2");
        // Alice gets two payouts of 2x diamond, so slot 0 ends at 4. Passing -1 to split keeps
        // trailing empty parts, so the piece count minus one equals the number of matches even
        // when the text ends with one.
        assertEquals(2, won.split("\\[Alice\\] \\[SERVER\\]: 💰 You received 2x diamond for winning PvP milestone: 1 kills\\.", -1).length - 1);
        assertEquals(4, slot("Alice", 0).getAmount());
    }

    @Test
    void drawAndGoalWithoutAgreementReturnTheItems() throws Exception {
        startWith("Alice", "Bob");
        rivalsWithGoals("pvp_timed kills 3s", "pvp_milestone kills 1");
        type("give Alice DIAMOND 2");
        type("give Bob DIAMOND 2");
        type("give Alice STONE 1");
        // With two active goals the command needs a goal number: 1 is the timed goal and 2 the
        // milestone, in the order they were agreed.
        assertTrue(type("Alice: /rivals rules Bob goal_reward").contains("You have multiple active goals with Bob. Use /rivals rules Bob goal_reward <goal number>."));
        offer("Alice", "/rivals rules Bob goal_reward 1", "0");
        offer("Bob", "/rivals rules Alice goal_reward accept", "0");
        // The stone is in slot 1 because the diamonds took slot 0. Bob never accepts this offer.
        offer("Alice", "/rivals rules Bob goal_reward 2", "1");
        // Nobody scores during the 3 s timed goal, so it ends in a draw and both diamond deposits
        // come back.
        String draw = type("wait 3");
        assertTrue(draw.contains("[Alice] [SERVER]: 💰 Your goal reward was returned: 2x diamond"));
        assertTrue(draw.contains("[Bob] [SERVER]: 💰 Your goal reward was returned: 2x diamond"));
        // The kill decides the milestone, but its reward was never accepted, so Alice only gets
        // her stone back.
        String ended = type("kill Bob Alice") + type("wait 1.2");
        assertTrue(ended.contains("[Alice] [SERVER]: 💰 The goal ended without an active reward agreement, so your item will be returned."));
        assertTrue(ended.contains("[Alice] [SERVER]: 💰 Your goal reward was returned: 1x stone"));
        assertEquals(2, slot("Alice", 0).getAmount());
    }

    @Test
    void declinedOfferAndEndedRivalryReturnTheItems() throws Exception {
        startWith("Alice", "Bob");
        rivalsWithGoals("pvp_milestone kills 3");
        type("give Alice DIAMOND 2");
        type("give Bob DIAMOND 2");
        offer("Alice", "/rivals rules Bob goal_reward", "0");
        // A decline returns the offered item straight away.
        String declined = type("Bob: /rivals rules Alice goal_reward decline");
        assertTrue(declined.contains("[Bob] [SERVER]: 💰 You declined the goal reward."));
        assertTrue(declined.contains("[Alice] [SERVER]: 💰 Bob declined the reward for PvP milestone: 3 kills. Your item will be returned."));
        assertTrue(declined.contains("[Alice] [SERVER]: 💰 Your goal reward was returned: 2x diamond"));
        offer("Alice", "/rivals rules Bob goal_reward", "0");
        offer("Bob", "/rivals rules Alice goal_reward accept", "0");
        type("Alice: /rivals end Bob");
        // The returns are checked after Bob's end, the second of the two.
        String ended = type("Bob: /rivals end Alice");
        assertTrue(ended.contains("[Alice] [SERVER]: 💰 The rivalry ended, so the goal reward will be returned."));
        assertTrue(ended.contains("[Bob] [SERVER]: 💰 Your goal reward was returned: 2x diamond"));
        assertEquals(2, slot("Alice", 0).getAmount());
        assertEquals(2, slot("Bob", 0).getAmount());
    }

    @Test
    void clanBattleRewardsPayTheWinnersAndRestrictionLimitsMembers() throws Exception {
        startWith("Alice", "Bob", "Carol");
        type("Alice: /pvpclan create Reds");
        type("Bob: /pvpclan create Blues");
        type("Carol: /pvpclan join Reds");
        // Carol's join is completed by Alice accepting her application.
        type("Alice: /pvpclan manage applications accept Carol");
        type("Alice: /pvpclan manage battle challenge Blues");
        type("Bob: /pvpclan manage battle accept Reds");
        for (String goal : new String[] {"pvp_milestone kills 1", "pvp_timed kills 1h"}) {
            type("Alice: /pvpclan manage battle set_goals Blues " + goal);
            assertTrue(type("Bob: /pvpclan manage battle set_goals Reds accept").contains("Clan battle goal accepted"));
        }
        type("give Carol DIAMOND 1");
        type("give Bob DIAMOND 1");
        type("give Alice EMERALD 3");
        // Carol, a plain member, offers through the member command while restrictions are off. Bob
        // accepts through the manage form.
        assertTrue(offer("Carol", "/pvpclan goal_reward Blues 1", "0").contains("[Bob] [SERVER]: 💰 Reds wants to set 1x diamond per player as the reward for gain 1 combined kills. Use /pvpclan goal_reward Reds accept or decline."));
        assertTrue(offer("Bob", "/pvpclan manage battle goal_reward Reds accept", "0").contains("[Carol] [SERVER]: 💰 Blues accepted the reward for gain 1 combined kills. The winner will receive both items."));
        // Alice's 3 emeralds back goal 2, which Blues never accepts.
        offer("Alice", "/pvpclan manage battle goal_reward Blues 2", "0");

        // The restriction blocks further offers from members, but Carol's already accepted reward
        // still pays out below.
        assertTrue(type("Alice: /pvpclan manage modify restricted_goal_reward_perms true").contains("restricted_goal_reward_perms set to true."));
        assertTrue(type("Carol: /pvpclan goal_reward Blues 2").contains("[Carol] [SERVER]: Goal rewards are restricted to the clan owner and admins."));

        // Carol kills Bob and wins goal 1, which gives two payouts of 1x diamond.
        String won = type("kill Bob Carol") + type("wait 1.2");
        assertEquals(2, won.split("\\[Carol\\] \\[SERVER\\]: 💰 You received 1x diamond for winning gain 1 combined kills\\.", -1).length - 1);
        type("Alice: /pvpclan manage battle end Blues");
        type("Bob: /pvpclan manage battle end Reds");
        // Ending the battle from both sides returns Alice's unaccepted emerald offer after the
        // wait.
        String cancelled = type("wait 1.2");
        assertTrue(cancelled.contains("[Alice] [SERVER]: 💰 Your goal reward was returned: 3x emerald"));
        assertEquals(3, slot("Alice", 0).getAmount());
    }

    @Test
    void harmlessMistakesAreRefused() throws Exception {
        startWith("Alice", "Bob");
        rivalsWithGoals("pvp_milestone kills 3");
        type("give Alice DIAMOND 2");
        type("give Bob GOLD_INGOT 2");
        type("give Bob DIAMOND 1");
        type("Alice: /rivals rules Bob goal_reward");
        // Bad slot input is refused while the dialog stays open: an empty slot, one past the
        // 36-slot range, and a word instead of a number. Slot 0 is still accepted afterwards.
        assertTrue(say("Alice", "5").contains("[Alice] [SERVER]: 💰 That slot is empty."));
        assertTrue(say("Alice", "36").contains("[Alice] [SERVER]: 💰 The slot must be between 0 and 35."));
        assertTrue(say("Alice", "first").contains("[Alice] [SERVER]: 💰 Type a valid slot number."));
        say("Alice", "0");
        say("Alice", "yes");
        type("Bob: /rivals rules Alice goal_reward accept");
        // Bob's slot 0 holds gold and slot 1 only one diamond, so a match needs both the same item
        // and the same amount.
        assertTrue(say("Bob", "0").contains("[Bob] [SERVER]: 💰 The goal reward must exactly match 2x diamond. Type another slot number."));
        assertTrue(say("Bob", "1").contains("[Bob] [SERVER]: 💰 The goal reward must exactly match 2x diamond. Type another slot number."));
        // Typing cancel leaves the accept dialog. After that, a reward number that does not exist
        // is rejected.
        assertTrue(say("Bob", "cancel").contains("[Bob] [SERVER]: 💰 Reward setup cancelled."));
        assertTrue(type("Bob: /rivals rules Alice goal_reward 4 accept").contains("That reward number does not exist."));
    }
}
