/*
 * At startup, moves a data directory named opvp that sits beside the current data folder into the
 * current data folder's place. The move goes ahead only when the legacy directory exists, differs
 * from the target, and the target is missing or an empty directory. Otherwise an
 * IllegalStateException is thrown rather than choosing one set of data over the other.
 */
package me.evrilor.opvp.extension;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;

public final class DataFolderMigration {
    private DataFolderMigration() {
    }

    public static void migrate(JavaPlugin plugin) {
        File current = plugin.getDataFolder();
        File parent = current.getParentFile();
        if (parent == null) return;
        Path legacy = new File(parent, "opvp").toPath();
        Path target = current.toPath();
        if (legacy.equals(target) || !Files.isDirectory(legacy)) return;
        try {
            // An empty target is deleted first, because the move without REPLACE_EXISTING does not
            // overwrite an existing path.
            if (Files.exists(target)) {
                if (!Files.isDirectory(target) || !empty(target)) {
                    throw new IllegalStateException("Both plugins/opvp and plugins/examplepvp contain data. Reconcile these folders manually to avoid loading the wrong player data.");
                }
                Files.delete(target);
            }
            // An atomic rename is tried first; file systems that cannot do one fall back to a
            // plain move.
            try {
                Files.move(legacy, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(legacy, target);
            }
            plugin.getLogger().info("Migrated existing OPVP data directory to plugins/examplepvp.");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot migrate plugins/opvp data to plugins/examplepvp; original files remain untouched.", e);
        }
    }

    private static boolean empty(Path path) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            // An empty iterator means the directory has no entries at all, dot-files included.
            return !stream.iterator().hasNext();
        }
    }
}
