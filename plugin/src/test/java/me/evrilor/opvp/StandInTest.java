package me.evrilor.opvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plugin on the stand-in server in a temporary folder and types lines to it; stops it after each test. */
public abstract class StandInTest {
    /**
     * JUnit gives each test a fresh folder, so saved data never leaks between tests, while
     * restarts inside one test share it.
     */
    @TempDir protected Path dir;
    protected StandInServer server;

    @AfterEach
    protected void stop() {
        // server is null when a test never started it or stopped it and cleared the field.
        if (server != null) server.stop();
    }

    /** Writes plugins/opvp/config.yml. */
    protected void config(String text) throws Exception {
        // createDirectories returns the folder, so it exists before the file is written.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/opvp")).resolve("config.yml"), text);
    }

    /** Writes the config unless it is null, then starts the server. */
    protected void start(String config) throws Exception {
        // null keeps the config already on disk, which restarts within a test rely on.
        if (config != null) config(config);
        server = StandInServer.start(dir.toFile());
    }

    /** Types the lines, returns all their output. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.type(line));
        return out;
    }

    /** Types the lines, returns all their output joined by newlines. */
    protected String type(String... lines) {
        return String.join("\n", run(lines));
    }

    /** A chat answer is handled on the next tick. */
    protected String say(String who, String text) {
        // The extra 0.15s wait runs the next tick so the answer's output is captured.
        return type(who + ": " + text) + "\n" + type("wait 0.15");
    }

    protected static void sees(List<String> out, String who, String text) {
        String prefix = "[" + who + "] ";
        // Only lines tagged with this speaker count; the failure message is built only when the
        // assertion fails.
        assertTrue(out.stream().anyMatch(l -> l.startsWith(prefix) && l.contains(text)),
                () -> who + " should see '" + text + "' in:\n" + String.join("\n", out));
    }

    protected static UUID id(String name) {
        // The player must be online, since getPlayerExact returns null otherwise.
        return Bukkit.getPlayerExact(name).getUniqueId();
    }
}
