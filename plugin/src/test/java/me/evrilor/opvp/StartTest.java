/*
 * Checks that the server enables the plugin with ModernDialogPlugin as its main class and that a
 * joined player's /pvp off and /pvp status answer as expected with no config written.
 */
package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.evrilor.opvp.api.ModernDialogPlugin;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The start class enables on the stand-in server and answers a joined player's /pvp. */
class StartTest extends StandInTest {
    @Test
    void startClassEnablesAndPvpOffShowsStatus() {
        server = StandInServer.start(dir.toFile());
        assertEquals(ModernDialogPlugin.class, server.plugin().getClass());
        server.type("join Alice");
        List<String> off = server.type("Alice: /pvp off");
        assertTrue(off.contains("[Alice] [SERVER]: 🗡 PVP is now OFF — you can't hit players and they can't hit you."), off.toString());
        // Status must produce exactly this one line and nothing else.
        assertEquals(List.of("[Alice] [SERVER]: PvP is currently OFF."), server.type("Alice: /pvp status"));
    }
}
