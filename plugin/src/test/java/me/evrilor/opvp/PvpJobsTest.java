/*
 * Drives PvP toggles, drop toggles, combat mode, respawn protection and heirs through typed
 * commands on a server started fresh for each test. The overridden start joins Alice as operator
 * and Bob as a normal player, so every test begins with both online and can check operator-only
 * commands. Assertions look for substrings in the joined output of each typed line, and wait lines
 * move time forward so cooldowns and combat timers run out.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** PvP and drop toggles, combat mode, respawn protection, drop ownership and heirs, from the start class. */
class PvpJobsTest extends StandInTest {
    /**
     * Every start call in this class, including start(""), joins both players once the server is
     * up.
     */
    @Override
    protected void start(String config) throws Exception {
        super.start(config);
        type("join Alice op");
        type("join Bob");
    }

    @Test
    void pvpToggleCooldownCombatAndOperatorChange() throws Exception {
        // With a one-second cooldown, toggling again right away is refused; wait 1.1 passes it, so
        // the bare /pvp then switches PvP back on.
        start("cooldowns:\n  pvp-change-seconds: 1\n");
        assertTrue(type("Alice: /pvp status").contains("[Alice] [SERVER]: PvP is currently ON."));
        assertTrue(type("Alice: /pvp off").contains("PVP is now OFF"));
        assertTrue(type("Alice: /pvp on").contains("You must wait another 1 second before changing PvP."));
        type("wait 1.1");
        assertTrue(type("Alice: /pvp").contains("PVP is now ON"));
        // Bob is not an operator, so he is refused; when Alice changes Bob, Bob gets the status
        // change and Alice the confirmation.
        assertTrue(type("Bob: /changepvp Alice off").contains("[Bob] [SERVER]: You must be an OP to use /changepvp."));
        String op = type("Alice: /changepvp Bob off");
        assertTrue(op.contains("[Bob] [SERVER]: PVP status changed to OFF") && op.contains("[Alice] [SERVER]: PVP status updated"));
        type("Alice: /changepvp Bob on");
        // Bob is switched back on first so the hit lands and starts combat mode, which then blocks
        // Bob's /pvp.
        type("hit Alice Bob");
        assertTrue(type("Bob: /pvp off").contains("[Bob] [SERVER]: ⚔ You cannot use /pvp during Combat Mode."));
    }

    @Test
    void pvpDropsToggleCooldownPostCombatGuardAndOperatorChange() throws Exception {
        // Combat lasts 1s, so after wait 1.1 it has ended, yet the 20s post-combat guard still
        // refuses turning drops off and status stays ON.
        start("CombatModeSeconds: 1\ncooldowns:\n  pvpdrops-change-seconds: 30\n  pvpdrops-after-combat-seconds: 20\n");
        assertTrue(type("Bob: /pvpdrops status").contains("[Bob] [SERVER]: PvP drops are currently ON."));
        assertTrue(type("Bob: /pvpdrops off").contains("PVP item drops are now OFF."));
        assertTrue(type("Bob: /pvpdrops on").contains("You must wait another 30 seconds before changing PvP drops."));
        assertTrue(type("Bob: /changepvpdrops Alice off").contains("You must be an OP to use /changepvpdrops."));
        // The operator change goes through even though Bob is still inside his own 30-second drop
        // cooldown.
        assertTrue(type("Alice: /changepvpdrops Bob on").contains("[Bob] [SERVER]: PVP drops status changed to ON"));
        type("hit Alice Bob");
        type("wait 1.1");
        assertTrue(type("Alice: /pvpdrops off").contains("[Alice] [SERVER]: You cannot disable PVP drops for another 20s after Combat Mode ends."));
        assertTrue(type("Alice: /pvpdrops status").contains("PvP drops are currently ON."));
    }

    @Test
    void pvpDropsRefusedWhenGloballyDisabled() throws Exception {
        start("commands:\n  EnableGlobalPVPDrops: false\n");
        assertTrue(type("Alice: /pvpdrops on").contains("[Alice] [SERVER]: 📦 Global PvP drops are disabled by the server administrator."));
    }

    @Test
    void hitsGoThroughOnlyWhenBothHavePvpOn() throws Exception {
        // A zero cooldown lets Bob switch off and back on within one test.
        start("cooldowns:\n  pvp-change-seconds: 0\n");
        type("Bob: /pvp off");
        // Either side having PvP off cancels the hit: the melee attacker is told Bob has it off,
        // and Bob as shooter is told he has it off himself.
        String melee = type("hit Alice Bob");
        assertTrue(melee.contains("[Alice] [SERVER]: 🗡 Bob has PVP disabled.") && melee.contains("[Bob health] cancelled"));
        String arrow = type("shoot Bob Alice");
        assertTrue(arrow.contains("[Bob] [SERVER]: 🗡 You have PVP disabled.") && arrow.contains("[Alice health] cancelled"));
        type("Bob: /pvp on");
        // From 20 health, 2 damage leaves 18.0 and 3 damage leaves 17.0.
        assertTrue(type("shoot Alice Bob 2").contains("[Bob health] 18.0"));
        assertTrue(type("hit Bob Alice 3").contains("[Alice health] 17.0"));
    }

    @Test
    void combatModeCountdownBossBarBlockedCommandsEndAndQuitDeath() throws Exception {
        // Both indicators are turned on in additional_config.yml, which must exist before start so
        // it is read.
        Files.createDirectories(dir.resolve("plugins/opvp"));
        Files.writeString(dir.resolve("plugins/opvp/additional_config.yml"), "combat-mode-indicators:\n  ActionBar: true\n  BossBar: true\n");
        start("CombatModeSeconds: 2\n");
        String hit = type("hit Alice Bob");
        assertTrue(hit.contains("[Alice actionbar] Combat Mode: 2s") && hit.contains("[Bob actionbar] Combat Mode: 2s"));
        String bar = type("wait 0.6");
        assertTrue(bar.contains("[Alice bossbar] Combat Mode: ") && bar.contains("[Bob bossbar] Combat Mode: "));
        assertTrue(type("Bob: /pvpclan").contains("[Bob] [SERVER]: ⚔ You cannot use /pvpclan during Combat Mode."));
        // wait 2 outlasts the 2-second combat, and the cleared boss bar shows "-"; /pvp is then no
        // longer blocked.
        assertTrue(type("wait 2").contains("[Bob bossbar] -"));
        assertFalse(type("Bob: /pvp status").contains("during Combat Mode"));
        type("give Bob DIAMOND 2");
        // Quitting during combat kills Bob: his health goes to 0.0 and his two diamonds drop.
        type("hit Alice Bob");
        String quit = type("quit Bob");
        assertTrue(quit.contains("[Bob health] 0.0") && quit.contains("[drop] #1 DIAMOND x2"));
    }

    @Test
    void actionBarFollowsTheIndicatorSetting() throws Exception {
        // Without additional_config.yml the boss bar still appears, and the check over the whole
        // output shows no action bar line at all.
        start("CombatModeSeconds: 2\n");
        String out = type("hit Alice Bob") + type("wait 0.6");
        assertTrue(out.contains("[Bob bossbar] Combat Mode: "));
        out += type("wait 2");
        assertTrue(out.contains("[Bob bossbar] -"));
        assertFalse(out.contains("actionbar]"));
    }

    @Test
    void pvpDeathKeepsInventoryUnlessBothHaveDropsOn() throws Exception {
        // Alice has drops on by default; Bob's drops off keep his inventory, and once both are on
        // the kill drops his two diamonds.
        start("cooldowns:\n  pvpdrops-change-seconds: 0\n");
        type("give Bob DIAMOND 2");
        type("Bob: /pvpdrops off");
        assertFalse(type("kill Bob Alice").contains("[drop]"));
        type("respawn Bob");
        type("Bob: /pvpdrops on");
        assertTrue(type("kill Bob Alice").contains("[drop] #1 DIAMOND x2"));
    }

    @Test
    void respawnProtectionCancelsHitsForAWhile() throws Exception {
        // After protection lapses, a hit with no amount takes 1 from 20, leaving 19.0.
        start("RespawnProtectionSeconds: 1\n");
        type("kill Bob");
        type("respawn Bob");
        String hit = type("hit Alice Bob");
        assertTrue(hit.contains("[Alice] [SERVER]: That player has respawn protection for 1s.") && hit.contains("[Bob health] cancelled"));
        type("wait 1.1");
        assertTrue(type("hit Alice Bob").contains("[Bob health] 19.0"));
    }

    @Test
    void heirsCommandAndDeathDropOwnership() throws Exception {
        start("");
        // Carol is neither owner nor heir, so she is refused Alice's drop while heir Bob may take
        // it.
        type("join Carol");
        assertTrue(type("Alice: /heirs add Bob").contains("Added heir: Bob"));
        assertTrue(type("Alice: /heirs add Alice").contains("You cannot make yourself an heir."));
        String list = type("Alice: /heirs list");
        assertTrue(list.contains("Your heirs:") && list.contains("• Bob"));
        type("give Alice DIAMOND 1");
        type("give Alice STONE 4");
        String death = type("kill Alice");
        assertTrue(death.contains("[drop] #1 DIAMOND x1") && death.contains("[drop] #2 STONE x4"));
        assertTrue(type("pickup Carol 1").contains("[pickup] Carol #1 refused"));
        assertTrue(type("pickup Bob 1").contains("[pickup] Bob #1 DIAMOND x1"));
        type("respawn Alice");
        // Drops are numbered in the order given, #1 diamond and #2 stone; Alice as owner picks up
        // #2 after respawning.
        assertTrue(type("pickup Alice 2").contains("[pickup] Alice #2 STONE x4"));
        assertTrue(type("Alice: /heirs remove Bob").contains("Removed heir: Bob"));
        // A second removal of the same name is answered as not an heir.
        assertTrue(type("Alice: /heirs remove Bob").contains("That player is not your heir."));
    }

    @Test
    void heirsRefusedWhenDisabled() throws Exception {
        start("commands:\n  HeirsEnabled: false\n");
        assertTrue(type("Alice: /heirs list").contains("[Alice] [SERVER]: 🛡 The heirs system is disabled in the configuration."));
    }
}
