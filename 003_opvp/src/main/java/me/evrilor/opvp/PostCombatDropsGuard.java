/*
 * Sits in front of the /pvpdrops command. It blocks a player from turning drops off while
 * post-combat time remains, and passes every other call, including non-player senders, to the
 * wrapped executor and completer.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Intercepts only disabling /pvpdrops while the player is protected in post-combat.
 * Enabling drops during the cooldown is allowed.
 */
public final class PostCombatDropsGuard implements CommandExecutor, TabCompleter {

    public final PlayerDataManager data;
    public final Language lang;
    public final CommandExecutor delegate;
    public final TabCompleter completer;
    public final PostCombatCooldowns postCombat;

    public PostCombatDropsGuard(PlayerDataManager data, Language lang, CommandExecutor delegate, TabCompleter completer, PostCombatCooldowns postCombat) {
        this.data = data;
        this.lang = lang;
        this.delegate = delegate;
        this.completer = completer;
        this.postCombat = postCombat;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            boolean enabled = data.isPvpDropsEnabled(player);
            // Turning off means an explicit "off", or no arguments while drops are on. For
            // example, no args and enabled gives true, and "on" gives false.
            boolean turningOff = (args.length == 1 && args[0].equalsIgnoreCase("off")) || (args.length == 0 && enabled);
            // If drops are already off there is nothing to block. This also covers the case where
            // global drops are disabled and isPvpDropsEnabled reports false.
            if (turningOff && enabled) {
                long timeLeft = postCombat.remaining(player);
                if (timeLeft > 0) {
                    // The remaining time is treated as milliseconds and rounded up, so 1500
                    // becomes 2 seconds and 1 becomes 1.
                    long seconds = (long) Math.ceil(timeLeft / 1000.0);
                    if ("pl".equalsIgnoreCase(lang.getCode())) {
                        OpvpMessages.send(player, ConcatCompat.c176(String.valueOf(ChatColor.RED), seconds));
                    } else {
                        OpvpMessages.send(player, ConcatCompat.c177(String.valueOf(ChatColor.RED), seconds));
                    }
                    // Returning here means the delegate never runs and the stored setting stays
                    // unchanged.
                    return true;
                }
            }
        }
        return delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // A null completer gives no suggestions instead of a NullPointerException.
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, command, label, args);
    }
}
