/*
 * Wraps the PvP-drops command and passes each call on to the wrapped executor. For a player, it
 * first refuses attempts to switch drops off while PostCombatCooldowns still reports time left,
 * and sends a localized message instead. Non-player senders, turning drops on, and any call made
 * outside the lock go straight to the delegate. Tab completion goes to the wrapped completer, or
 * returns an empty list when none was given.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PostCombatDropsGuard implements CommandExecutor, TabCompleter {

    public final PlayerDataManager data;
    public final Language lang;
    public final CommandExecutor delegate;
    public final TabCompleter completer;
    public final PostCombatCooldowns postCombat;

    public PostCombatDropsGuard(PlayerDataManager data,
                                Language lang,
                                CommandExecutor delegate,
                                TabCompleter completer,
                                PostCombatCooldowns postCombat) {
        this.data = data;
        this.lang = lang;
        this.delegate = delegate;
        this.completer = completer;
        this.postCombat = postCombat;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player p = (Player) sender;

            // This is false whenever global drops are off, so in that case the guard never blocks.
            boolean drops = data.isPvpDropsEnabled(p);

            // Only a single "off" argument counts, compared without regard to case; "on" or
            // several arguments pass through unchecked.
            boolean turningOff =
                    (args.length == 1 && args[0].equalsIgnoreCase("off"));

            // A bare command is treated as a toggle, so with drops on it would turn them off and
            // is checked too.
            boolean togglingWhenCurrentlyOn =
                    (args.length == 0 && drops);

            // Block if user is trying to turn drops OFF (or toggling from ON) during cooldown
            if (drops && (turningOff || togglingWhenCurrentlyOn)) {
                long left = postCombat.remaining(p);
                if (left > 0L) {
                    // Rounding up means a locked player never sees 0: 1500 ms left shows as 2
                    // seconds, and 1 ms shows as 1.
                    long secs = (long) Math.ceil(left / 1000.0);

                    // Language code "pl" picks one message builder and any other code picks the
                    // other; both get the red color code and the seconds.
                    if ("pl".equalsIgnoreCase(lang.getCode())) {
                        p.sendMessage(ConcatCompat.c176(String.valueOf(ChatColor.RED), secs));
                    } else {
                        p.sendMessage(ConcatCompat.c177(String.valueOf(ChatColor.RED), secs));
                    }
                    // Returning true marks the command as handled, so the delegate never runs.
                    return true;
                }
            }
        }

        return delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, command, alias, args);
    }
}
