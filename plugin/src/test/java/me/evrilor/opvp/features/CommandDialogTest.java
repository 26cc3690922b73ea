/*
 * An operator who types /opvp gets a dialog with numbered buttons and named inputs, and clicking a
 * button with input values runs the matching /opvp subcommand. The start helper sets the language
 * and the update-check address before it runs the lines.
 */
package me.evrilor.opvp.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.evrilor.opvp.StandInTest;

import org.junit.jupiter.api.Test;

/** /opvp without arguments opens the command dialog; its buttons run the /opvp subcommands. */
class CommandDialogTest extends StandInTest {
    List<String> start(String language, String... lines) throws Exception {
        // The update check points at local port 1 rather than at a remote host.
        start("language: " + language + "\nupdate-check:\n  url: http://127.0.0.1:1/\n");
        return run(lines);
    }

    @Test
    void operatorSeesDialogAndInfoButtonPrintsVersion() throws Exception {
        List<String> out = start("en", "join Alice op", "Alice: /opvp");
        assertTrue(out.contains("[Alice dialog] OPVP commands"), out::toString);
        assertTrue(out.contains("  button 6: Info"), out::toString);
        // The version line is checked in the output that includes the half-second wait, not only
        // the click.
        out = run("click Alice 6", "wait 0.5");
        assertTrue(out.contains("[Alice] [OPVP] Version: 1.4.0-modern"), out::toString);
    }

    @Test
    void buttonsWithInputsRunWithTypedValues() throws Exception {
        // The click line fills the button's inputs by name, here player and seconds.
        List<String> out = start("en", "join Alice op", "join Bob", "Alice: /opvp", "click Alice 4 player=Bob seconds=12");
        assertTrue(out.contains("[Alice] [SERVER]: Set pvp cooldown for Bob to 12 seconds."), out::toString);
        String created = run("Alice: /opvp", "click Alice 2").stream()
                .filter(line -> line.startsWith("[Alice] [SERVER]: Backup created: ")).findFirst().orElseThrow();
        // The backup file name is the last space-separated word of the creation message. It is
        // passed back as the file input of the load button.
        String file = created.substring(created.lastIndexOf(' ') + 1);
        out = run("Alice: /opvp", "click Alice 3 file=" + file);
        assertTrue(out.contains("[Alice] [SERVER]: Backup loaded: " + file), out::toString);
    }

    @Test
    void spanishDialogTextsComeFromDialogEs() throws Exception {
        List<String> out = start("es", "join Alice op", "Alice: /opvp");
        assertTrue(out.contains("[Alice dialog] Comandos de OPVP"), out::toString);
        assertTrue(out.contains("  input file: Archivo de copia de seguridad"), out::toString);
        assertTrue(out.contains("  button 1: Recargar"), out::toString);
    }

    @Test
    void subcommandsReachAdminCommandAndOthersGetPermissionMessage() throws Exception {
        // A subcommand typed directly skips the dialog. A non-operator gets a permission message
        // and no dialog at all.
        List<String> out = start("en", "join Alice op", "join Bob", "Alice: /opvp reload", "Bob: /opvp");
        assertTrue(out.contains("[Alice] [SERVER]: Configuration reloaded."), out::toString);
        assertTrue(out.contains("[Bob] [SERVER]: You don't have permission to use /opvp."), out::toString);
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[Bob dialog]")), out::toString);
    }
}
