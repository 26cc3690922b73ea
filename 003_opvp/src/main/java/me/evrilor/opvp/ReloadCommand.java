/*
 * Runs two commands from one executor: a reload that calls the plugin's reload, and a backup
 * command that zips the plugin data folder into a timestamped archive under its backups folder or
 * restores one. Creating a backup first makes the plugin and its managers write their state to
 * disk, then walks the data tree and skips the backups folder. Restoring unpacks into a temporary
 * directory, checks that every entry stays inside it, wipes the data folder except backups and
 * copies the unpacked tree over it. It then reloads the managers and deletes the temporary
 * directory. Tab completion offers the subcommands and the existing archive names.
 */
package me.evrilor.opvp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public final class ReloadCommand implements CommandExecutor, TabCompleter {
    public final OpvpPlugin plugin;
    public final Language lang;

    public ReloadCommand(OpvpPlugin plugin, Language lang) {
        this.plugin = plugin;
        this.lang = lang;
        // Wiring is skipped when opvpreload is not declared, since getCommand then returns null;
        // this executor sets itself only on that command.
        PluginCommand command = plugin.getCommand("opvpreload");
        if (command != null) { command.setExecutor(this); command.setTabCompleter(this); }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both the typed label and the registered command name are checked, so opvpbackup is
        // recognised whether it is typed or reached through an alias. Every other command is
        // handled as a reload.
        if (label.equalsIgnoreCase("opvpbackup") || command.getName().equalsIgnoreCase("opvpbackup")) return handleBackup(sender, args);
        // Reload accepts no arguments; any argument sends a message and skips the reload.
        if (args.length > 0) { OpvpMessages.send(sender, ConcatCompat.c218(prefix())); return true; }
        plugin.reloadPlugin();
        OpvpMessages.send(sender, ConcatCompat.c219(prefix()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (label.equalsIgnoreCase("opvpbackup") || command.getName().equalsIgnoreCase("opvpbackup")) {
            // For example, "/opvpbackup l" completes to "load", and the second argument after
            // "load" completes against the archive names in the backups folder.
            if (args.length == 1) return partial(args[0], Arrays.asList("create", "load"));
            if (args.length == 2 && args[0].equalsIgnoreCase("load")) return partial(args[1], backupNames());
        }
        return Collections.emptyList();
    }

    public boolean handleBackup(CommandSender sender, String[] args) {
        // Only exactly one or two arguments with a case-insensitive subcommand are accepted; any
        // other shape, including no arguments, falls through to the message below.
        if (args.length == 1 && args[0].equalsIgnoreCase("create")) return createBackup(sender);
        if (args.length == 2 && args[0].equalsIgnoreCase("load")) return loadBackup(sender, args[1]);
        OpvpMessages.send(sender, ConcatCompat.c220(prefix()));
        return true;
    }

    public Path backupDir() {
        return plugin.getDataFolder().toPath().resolve("backups");
    }

    /**
     * Lists only regular files directly inside the backups folder whose names end in ".zip",
     * sorted by name. A missing folder or a listing error gives an empty list, so completion
     * offers nothing.
     */
    public List<String> backupNames() {
        Path dir = backupDir();
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(".zip")).sorted().collect(Collectors.toList());
        } catch (Exception e) { return Collections.emptyList(); }
    }

    public boolean createBackup(CommandSender sender) {
        // The forced save and saveManagers both run before archiving, so the zipped files are the
        // ones those calls just wrote.
        OpvpExpansion.forceSave(plugin);
        Path root = plugin.getDataFolder().toPath();
        Path backups = backupDir();
        try {
            saveManagers();
            Files.createDirectories(backups);
            // The millisecond field keeps two backups made within the same second from getting the
            // same name.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
            Path target = backups.resolve(ConcatCompat.c221(stamp));
            // Closing the stream finishes the archive, so the success message is sent only after
            // the zip is complete; any exception is logged and the sender gets the failure message
            // instead.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(target)))) {
                zipTree(root, root, backups, zip);
            }
            OpvpMessages.send(sender, ConcatCompat.c222(prefix(), String.valueOf(target.getFileName())));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create opvp backup.", e);
            OpvpMessages.send(sender, ConcatCompat.c223(prefix()));
        }
        return true;
    }

    public boolean loadBackup(CommandSender sender, String raw) {
        Path backups = backupDir();
        // normalize collapses "..", so "../x.zip" becomes a path in the data folder itself; its
        // parent is then not the backups folder, and the check below rejects it.
        Path source = backups.resolve(raw).normalize();
        try {
            // The file must sit directly in the backups folder, be an existing regular file and
            // end in ".zip"; otherwise the sender is told the given name and nothing changes.
            if (!source.getParent().toAbsolutePath().normalize().equals(backups.toAbsolutePath().normalize())
                    || !Files.isRegularFile(source) || !raw.endsWith(".zip")) {
                OpvpMessages.send(sender, ConcatCompat.c224(prefix(), raw));
                return true;
            }
            // Unpacking into a temporary directory first means a corrupt or rejected archive
            // throws before the data folder is touched.
            Path temp = Files.createTempDirectory("opvp-restore-");
            try {
                unzipSafely(source, temp);
                // Files are copied before the managers load, so the managers read the restored
                // data.
                copyTreeReplacingData(temp, plugin.getDataFolder().toPath(), backups);
                loadManagers();
            } finally {
                // The temporary directory is removed whether or not the restore succeeded.
                deleteTree(temp);
            }
            OpvpMessages.send(sender, ConcatCompat.c225(prefix(), String.valueOf(source.getFileName())));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load opvp backup.", e);
            OpvpMessages.send(sender, ConcatCompat.c226(prefix()));
        }
        return true;
    }

    /**
     * Each save is isolated, so one failing manager does not stop the others; failures are
     * swallowed without logging.
     */
    public void saveManagers() {
        try { plugin.getDataManager().save(); } catch (Exception ignored) {}
        try { plugin.getClanManager().save(); } catch (Exception ignored) {}
        invokeManager("heirManager", "save");
        invokeManager("killRegistry", "save");
        invokeManager("friendlyFire", "save");
    }

    public void loadManagers() {
        try { plugin.getDataManager().load(); } catch (Exception ignored) {}
        try { plugin.getClanManager().load(); } catch (Exception ignored) {}
        invokeManager("heirManager", "load");
        invokeManager("killRegistry", "load");
        invokeManager("friendlyFire", "load");
        // The expansion reloads its data last, after every manager has reloaded.
        OpvpExpansion.reloadData(plugin);
    }

    public void invokeManager(String fieldName, String methodName) {
        try {
            // The field is looked up on the plugin first; only when that gives null does the loop
            // search the pvpclan executor and its chain of "delegate" fields.
            Object value = field(plugin, fieldName);
            // The friendly-fire store belongs to /pvpclan: follow its wrapping executors' delegates
            for (Object executor = plugin.getCommand("pvpclan").getExecutor(); value == null && executor != null; executor = field(executor, "delegate"))
                value = field(executor, fieldName);
            // getDeclaredMethod finds only a no-argument method declared on the value's own class,
            // not one it inherits. Any exception, including a missing pvpclan command, ends the
            // call silently.
            if (value == null) return;
            Method method = value.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(value);
        } catch (Exception ignored) {}
    }

    public static Object field(Object owner, String fieldName) throws ReflectiveOperationException {
        // A field the owner lacks maps to null, which ends the delegate walk; other reflective
        // errors reach the caller.
        try { return ReflectionCache.get(owner, fieldName); } catch (NoSuchFieldException ignored) { return null; }
    }

    public void zipTree(Path root, Path source, Path backups, ZipOutputStream zip) throws IOException {
        // The entry point calls this with source equal to root, and it recurses once for each
        // child. Only files become entries, so empty directories are not stored.
        Path backups0 = backups.toAbsolutePath().normalize();
        // Never pack the backups folder into a backup
        if (source.toAbsolutePath().normalize().startsWith(backups0)) return;
        if (Files.isDirectory(source)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
                for (Path child : children) zipTree(root, child, backups, zip);
            }
            return;
        }
        // Entry names are relative to the data folder and use forward slashes on every platform;
        // for example root/players/a.yml becomes "players/a.yml".
        String entry = root.relativize(source).toString().replace(File.separatorChar, '/');
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new BufferedInputStream(Files.newInputStream(source))) { in.transferTo(zip); }
        zip.closeEntry();
    }

    public void unzipSafely(Path source, Path target) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                Path out = root.resolve(entry.getName()).normalize();
                // An entry such as "../x" normalizes to a path outside the temporary root and
                // aborts the whole restore.
                if (!out.toAbsolutePath().normalize().startsWith(root)) throw new IOException("Invalid backup entry");
                if (entry.isDirectory()) Files.createDirectories(out);
                else {
                    // Parent directories are created for each file because an archive need not
                    // list its directories, and zipTree never writes them.
                    Files.createDirectories(out.getParent());
                    // Each read returns bytes only from the current entry and ends at that entry's
                    // end, so every file receives only its own data.
                    try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(out))) {
                        int len;
                        while ((len = zip.read(buffer)) > 0) stream.write(buffer, 0, len);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    public void copyTreeReplacingData(Path source, Path target, Path backups) throws IOException {
        Files.createDirectories(target);
        // Every top-level item except "backups" is deleted first, so data files missing from the
        // archive are gone after the restore.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(target)) {
            for (Path path : old) {
                if (path.getFileName().toString().equals("backups")) continue;
                deleteTree(path);
            }
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
            for (Path child : children) {
                // A "backups" folder inside the archive is skipped so it cannot overwrite the live
                // one.
                if (child.getFileName().toString().equals("backups")) continue;
                copyTree(child, target.resolve(child.getFileName().toString()));
            }
        }
    }

    public void copyTree(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.createDirectories(target);
            try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
                for (Path child : children) copyTree(child, target.resolve(child.getFileName().toString()));
            }
        } else {
            Files.createDirectories(target.getParent());
            // Existing files are overwritten; directories are merged recursively.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) return;
        // Children are deleted before their directory, because a non-empty directory cannot be
        // removed. A path that does not exist is a no-op.
        if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                for (Path child : children) deleteTree(child);
            }
        }
        Files.deleteIfExists(path);
    }

    public static List<String> partial(String prefix, List<String> options) {
        // The match ignores case, and a null prefix matches every option. Options keep their order
        // and their original case.
        String needle = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(needle)) out.add(option);
        return out;
    }

    public String prefix() { return "[SERVER]:"; }
}
