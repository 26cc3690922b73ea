/*
 * Covers clan commands end to end: naming rules, applications and open entry, owner, admin and
 * approver roles, kicks and the two-step disband, clan-controlled PvP and friendly fire, tags in
 * public chat, and clan-only chat. Each action goes through run, which returns the output lines.
 * sees and notSees then check only lines that start with the "[name] " prefix of the player who
 * got them. The clan helper builds an open clan, so tests that need members skip the application
 * step. The last test reads the clan manager's clans collection directly to confirm nothing was
 * created while clans are disabled.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /pvpclan, clan roles, clan PvP settings, tags and clan chat through the stand-in server. */
class ClanJobsTest extends StandInTest {
    /** Creates an open clan owned by owner with the given members, all joined to the server. */
    void clan(String owner, String name, String... members) {
        // Open entry is turned on before anyone joins, so each member joins at once, and the
        // helper asserts that reply.
        run("join " + owner, owner + ": /pvpclan create " + name,
                owner + ": /pvpclan manage modify open_entry true");
        for (String member : members) {
            sees(run("join " + member, member + ": /pvpclan join " + name), member, "You joined clan " + name + ".");
        }
    }

    /**
     * Passes only if no line sent to who contains text. Lines for other players are ignored, and
     * the failure message, built only on failure, lists all the output.
     */
    static void notSees(List<String> out, String who, String text) {
        String prefix = "[" + who + "] ";
        assertTrue(out.stream().noneMatch(l -> l.startsWith(prefix) && l.contains(text)),
                () -> who + " should not see '" + text + "' in:\n" + String.join("\n", out));
    }

    @Test
    void createListInfoHelpLeaveAndClanAlias() throws Exception {
        start(null);
        run("join Alice", "join Bob");
        // Both a two-letter name and one containing '!' get the same length-and-characters
        // message.
        sees(run("Alice: /pvpclan create ab"), "Alice", "Clan name must be 3-16 characters");
        sees(run("Alice: /pvpclan create bad!name"), "Alice", "Clan name must be 3-16 characters");
        sees(run("Alice: /pvpclan create Knights"), "Alice", "Clan created: Knights");
        // Clan name uniqueness ignores case: "knights" clashes with "Knights".
        sees(run("Bob: /pvpclan create knights"), "Bob", "A clan with that name already exists.");
        sees(run("Bob: /pvpclan list"), "Bob", "- Knights (1 members)");
        List<String> info = run("Bob: /pvpclan info Knights");
        sees(info, "Bob", "[ Knights ]");
        sees(info, "Bob", "Owner: Alice");
        sees(run("Bob: /pvpclan info Nobody"), "Bob", "That clan does not exist.");
        List<String> help = run("Bob: /pvpclan help");
        sees(help, "Bob", "/pvpclan create <name>");
        sees(help, "Bob", "/pvpclan manage battle");
        sees(run("Alice: /pvpclan leave"), "Alice", "The clan owner cannot leave the clan.");
        sees(run("Bob: /pvpclan leave"), "Bob", "You are not in a clan.");
        run("wait 0.2");
        // /clan behaves as /pvpclan and lists the same clan.
        sees(run("Bob: /clan list"), "Bob", "- Knights (1 members)");
    }

    @Test
    void applicationsOpenEntryAndMembershipCooldown() throws Exception {
        start(null);
        run("join Alice", "join Bob", "join Dave", "Alice: /pvpclan create Knights");
        List<String> out = run("Bob: /pvpclan join Knights");
        sees(out, "Bob", "Your application to Knights was sent.");
        sees(out, "Alice", "Bob applied to join your clan.");
        // A second application to the same clan, while one is pending, is refused.
        sees(run("Bob: /pvpclan join Knights"), "Bob", "You already have a pending application to Knights.");
        sees(run("Alice: /pvpclan manage applications view"), "Alice", "- Bob");
        out = run("Alice: /pvpclan manage applications accept Bob");
        sees(out, "Alice", "Accepted Bob into the clan.");
        sees(out, "Bob", "Your application to Knights was accepted.");
        run("Dave: /pvpclan join Knights");
        // Bob is a plain member, so he cannot decide Dave's application.
        sees(run("Bob: /pvpclan manage applications accept Dave"), "Bob",
                "Only the clan owner or an application approver can do that.");
        out = run("Alice: /pvpclan manage applications deny Dave");
        sees(out, "Alice", "Denied Dave's clan application.");
        sees(out, "Dave", "Your application to Knights was denied.");
        sees(run("Alice: /pvpclan manage modify open_entry true"), "Alice", "Set open_entry to true.");
        sees(run("Dave: /pvpclan join Knights"), "Dave", "You joined clan Knights.");
        sees(run("Dave: /pvpclan leave"), "Dave", "You left clan Knights.");
        run("join Carol", "Carol: /pvpclan create Rooks");
        // After leaving Knights, Dave is refused by the closed Rooks with a waiting message. Once
        // Rooks opens entry, the membership cooldown shows as 1200 minutes.
        sees(run("Dave: /pvpclan join Rooks"), "Dave", "before applying to another clan.");
        run("Carol: /pvpclan manage modify open_entry true");
        sees(run("Dave: /pvpclan join Rooks"), "Dave", "You must wait 1200 minutes before joining a clan.");
    }

    @Test
    void adminsAndApplicationApprovers() throws Exception {
        start(null);
        clan("Alice", "Knights", "Bob", "Carol");
        sees(run("Alice: /pvpclan manage modify admins add Bob"), "Alice", "Added Bob as a clan admin.");
        List<String> out = run("Alice: /pvpclan manage modify admins list");
        sees(out, "Alice", "Clan admins:");
        sees(out, "Alice", "- Bob");
        // An admin can change settings and add approvers, but only the owner manages admins.
        sees(run("Bob: /pvpclan manage modify admins add Carol"), "Bob", "Only the clan owner can manage admins.");
        sees(run("Bob: /pvpclan manage modify pvp_cooldown 100"), "Bob", "pvp_cooldown is now 100 seconds.");
        sees(run("Carol: /pvpclan manage modify pvp false"), "Carol",
                "Only the clan owner or a clan admin can change clan settings.");
        sees(run("Bob: /pvpclan manage modify application_approvers add Carol"), "Bob",
                "Added Carol as an application approver.");
        sees(run("Alice: /pvpclan manage modify application_approvers list"), "Alice", "- Carol");
        run("Alice: /pvpclan manage modify open_entry false", "join Dave", "Dave: /pvpclan join Knights");
        // Carol is an approver but not an admin, and she can still accept Dave's application.
        sees(run("Carol: /pvpclan manage applications accept Dave"), "Carol", "Accepted Dave into the clan.");
        sees(run("Alice: /pvpclan manage modify application_approvers remove Carol"), "Alice",
                "Removed Carol as an application approver.");
        sees(run("Alice: /pvpclan manage modify admins remove Bob"), "Alice", "Removed Bob as a clan admin.");
        sees(run("Bob: /pvpclan manage modify pvp_cooldown 100"), "Bob",
                "Only the clan owner or a clan admin can change clan settings.");
        // Zed never joined the clan, so he cannot become an admin.
        sees(run("Alice: /pvpclan manage modify admins add Zed"), "Alice", "That player is not a member of your clan.");
    }

    @Test
    void kickAndDisbandWithConfirmation() throws Exception {
        start(null);
        clan("Alice", "Knights", "Bob");
        sees(run("Bob: /pvpclan manage kick Alice"), "Bob", "Only the clan owner can kick clan members.");
        List<String> out = run("Alice: /pvpclan manage kick Bob");
        sees(out, "Alice", "Bob was kicked from your clan.");
        sees(out, "Bob", "You were kicked from clan Knights.");
        sees(run("Bob: /pvpclan leave"), "Bob", "You are not in a clan.");
        // Disband needs a second call within 15 seconds, both through manage disband and through
        // the shorter disband.
        sees(run("Alice: /pvpclan manage disband"), "Alice", "Type /pvpclan manage disband again within 15 seconds");
        sees(run("Alice: /pvpclan manage disband"), "Alice", "Clan Knights has been disbanded.");
        sees(run("Alice: /pvpclan info Knights"), "Alice", "That clan does not exist.");
        run("join Carol", "Carol: /pvpclan create Rooks");
        // Alice's clan is gone, so she is no longer in any clan.
        sees(run("Alice: /pvpclan disband"), "Alice", "You are not in a clan.");
        sees(run("Carol: /pvpclan disband"), "Carol", "Type /pvpclan disband again within 15 seconds to confirm.");
        sees(run("Carol: /pvpclan disband"), "Carol", "Your clan has been disbanded.");
        sees(run("Carol: /pvpclan list"), "Carol", "No clans exist on this server.");
    }

    @Test
    void clanPvpSettingsCooldownsAndFriendlyFire() throws Exception {
        start(null);
        clan("Alice", "Knights", "Bob");
        // With autonomy off, the clan owns the PvP setting: the owner cannot change it, and Bob
        // cannot toggle his own.
        sees(run("Alice: /pvpclan manage modify pvp false"), "Alice", "pvp is now false.");
        sees(run("Alice: /pvpclan manage modify autonomy false"), "Alice", "autonomy is now false.");
        sees(run("Alice: /pvpclan manage modify pvp true"), "Alice", "You can only change pvp/pvpdrops while autonomy is true.");
        sees(run("Bob: /pvp off"), "Bob", "Your clan controls PVP. You cannot change this setting.");
        sees(run("Bob: /pvp status"), "Bob", "PvP is currently ON.");
        // Bob's status only follows the clan's PvP false after he quits and rejoins.
        sees(run("quit Bob", "join Bob", "Bob: /pvp status"), "Bob", "PvP is currently OFF.");

        run("Alice: /pvpclan manage modify autonomy true");
        // 28 seconds is the smallest accepted clan pvp_cooldown.
        sees(run("Alice: /pvpclan manage modify pvp_cooldown 5"), "Alice", "Minimum is 28 seconds.");
        sees(run("Alice: /pvpclan manage modify pvp_cooldown 100"), "Alice", "pvp_cooldown is now 100 seconds.");
        sees(run("Bob: /pvp on"), "Bob", "PVP turned ON.");
        // Once autonomy is back on, the clan's 100-second cooldown applies to a member's own PvP
        // toggles.
        sees(run("Bob: /pvp off"), "Bob", "You cannot change PVP for another 100s.");

        sees(run("Alice: /pvpclan manage modify friendly_fire false"), "Alice", "Friendly fire is now false.");
        // With friendly fire off, a hit between members is cancelled. Once it is on again, the
        // same hit is no longer cancelled.
        assertTrue(run("hit Alice Bob 2").contains("[Bob health] cancelled"));
        sees(run("Bob: /pvpclan info Knights"), "Bob", "Friendly Fire: off");
        sees(run("Alice: /pvpclan manage modify friendly_fire true"), "Alice", "Friendly fire is now true.");
        assertTrue(!run("hit Alice Bob 2").contains("[Bob health] cancelled"));
    }

    @Test
    void clanTagsAndTaggedChat() throws Exception {
        start(null);
        clan("Alice", "Knights", "Bob");
        sees(run("Alice: /pvpclan manage modify clan_tag view"), "Alice", "This clan does not have a tag yet.");
        // Tags are limited to 5 characters, and uniqueness ignores case, so "kn" clashes with
        // "KN".
        sees(run("Alice: /pvpclan manage modify clan_tag tag TOOLONG"), "Alice", "A clan tag cannot be longer than 5 characters.");
        sees(run("Alice: /pvpclan manage modify clan_tag tag KN"), "Alice", "Clan tag changed to KN.");
        sees(run("Alice: /pvpclan manage modify clan_tag color red"), "Alice", "Clan tag color changed to red.");
        sees(run("Alice: /pvpclan manage modify clan_tag view"), "Alice", "Current clan tag: KN (color: red)");
        sees(run("Bob: /pvpclan manage modify clan_tag tag XY"), "Bob", "Only the clan owner or a clan admin can change the clan tag.");
        clan("Carol", "Rooks");
        sees(run("Carol: /pvpclan manage modify clan_tag tag kn"), "Carol", "Another clan already uses this tag.");
        // Bob's public message shows his clan tag to Carol, who is outside his clan. Carol's clan
        // has no tag, so her message shows no tag to Alice.
        List<String> chat = run("Bob: hello all");
        sees(chat, "Carol", "[KN] ");
        sees(chat, "Carol", "hello all");
        notSees(run("Carol: hi"), "Alice", "[KN]");
    }

    @Test
    void clanChat() throws Exception {
        start(null);
        clan("Alice", "Knights", "Bob");
        clan("Carol", "Rooks");
        // Clan chat reaches the sender and fellow members but not Carol in another clan; /cc works
        // the same way.
        List<String> out = run("Bob: /clanchat hi team");
        sees(out, "Alice", "[Clan Chat] Bob: hi team");
        sees(out, "Bob", "[Clan Chat] Bob: hi team");
        notSees(out, "Carol", "hi team");
        out = run("Alice: /cc short");
        sees(out, "Bob", "[Clan Chat] Alice: short");
        notSees(out, "Carol", "short");
        // Dave is in no clan, so clan chat is refused.
        sees(run("join Dave", "Dave: /clanchat hi"), "Dave", "You must be in a clan to use clan chat.");
    }

    @Test
    void clansDisabled() throws Exception {
        start("commands:\n  EnableClans: false\n");
        run("join Alice");
        sees(run("Alice: /pvpclan create Knights"), "Alice", "Clans are disabled by the server administrator.");
        sees(run("Alice: /clanchat hi"), "Alice", "Clans are disabled by the server administrator.");
        // The plugin is cast to OpvpPlugin so the test can read its clan collection and confirm it
        // is empty.
        assertEquals(0, ((OpvpPlugin) server.plugin()).getClanManager().clans.size());
    }
}
