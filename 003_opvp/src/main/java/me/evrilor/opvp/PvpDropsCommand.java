/*
 * Manages each player's PvP-drops flag with the same structure as the PvP command: an OP-only
 * changepvpdrops label sets any online player's flag without gates, while the player's own command
 * reports or sets it. Unlike the PvP command there is no toggle, so an explicit on or off is
 * required. The cooldown lives in this instance's own cooldownUntil map, so it runs independently
 * of the PvP switch cooldown.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.extension.CooldownMessages;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

// /pvpdrops [on|off|status] — ustawienie dropów po PvP dla gracza, z cooldownem po zmianie; /changepvpdrops dla OP.
public class PvpDropsCommand implements CommandExecutor, TabCompleter {

    public final PlayerDataManager dataManager;
    public final Language lang;
    public final CombatListener combat;
    /**
     * Maps player UUID to the epoch millisecond when the drops setting may next change; an absent
     * entry means it is free to change.
     */
    public final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public PvpDropsCommand(PlayerDataManager dataManager, Language lang, CombatListener combat) {
        this.dataManager = dataManager;
        this.lang = lang;
        this.combat = combat;
    }

    /**
     * Zero when no entry exists or the expiry has passed; otherwise expiry minus now, e.g. 60_000
     * minus 45_000 gives 15_000.
     */
    public long remaining(Player p) {
        return Math.max(0, cooldownUntil.getOrDefault(p.getUniqueId(), 0L) - System.currentTimeMillis());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Chosen by label; the admin path skips the combat, no-op and cooldown checks and sets no
        // cooldown.
        if (label.equalsIgnoreCase("changepvpdrops")) {
            if (!sender.isOp()) {
                OpvpMessages.send(sender, "§c[SERVER]: You must be an OP to use /changepvpdrops.");
                return true;
            }

            if (args.length != 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
                OpvpMessages.send(sender, "\u00a7c[SERVER]: \ue100Usage:\ue101 /changepvpdrops <player> <on|off>");
                return true;
            }

            // Only online players with this exact name are found.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                OpvpMessages.send(sender, "§c[SERVER]: Player not found or not online.");
                return true;
            }

            boolean enable = args[1].equalsIgnoreCase("on");
            dataManager.setPvpDropsEnabled(target, enable);

            String status = enable ? "ON" : "OFF";
            OpvpMessages.send(target, "§a[SERVER]: PVP drops status changed to " + status);
            OpvpMessages.send(sender, "§a[SERVER]: PVP drops status updated for the player.");
            return true;
        }

        if (!(sender instanceof Player)) {
            OpvpMessages.send(sender, lang.msg("only_players"));
            return true;
        }
        Player player = (Player) sender;

        // Only the single argument status reports; pl uses c206, other language codes use c207.
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean enabled = dataManager.isPvpDropsEnabled(player);
            String statusText = lang.getCode().equals("pl")
                    ? ConcatCompat.c206(enabled ? "WŁĄCZONE" : "WYŁĄCZONE")
                    : ConcatCompat.c207(enabled ? "ON" : "OFF");
            OpvpMessages.send(player, statusText);
            return true;
        }

        // Zero arguments are rejected here rather than toggled, as is any argument other than on
        // or off, or more than one argument.
        if (args.length != 1 || (!args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
            OpvpMessages.send(player, ConcatCompat.c208(String.valueOf(ChatColor.RED), lang.msg("drops_usage")));
            return true;
        }
        // W walce nie wolno zmieniać ustawienia dropów.
        if (combat.isInCombat(player)) {
            OpvpMessages.send(player, ConcatCompat.c209(String.valueOf(ChatColor.RED), lang.msg("combat_cannot_drops")));
            return true;
        }
        boolean enable = args[0].equalsIgnoreCase("on");
        // A request for the current value only confirms it, without checking or restarting the
        // cooldown; players in combat were already stopped above.
        if (enable == dataManager.isPvpDropsEnabled(player)) {
            OpvpMessages.send(player, ConcatCompat.c210(String.valueOf(enable ? ChatColor.GREEN : ChatColor.YELLOW),
                    lang.msg(enable ? "drops_on" : "drops_off")));
            return true;
        }
        // Checked only for real changes, after the combat and no-op checks.
        long rem = remaining(player);
        if (rem > 0) {
            sendCooldown(player, rem);
            return true;
        }
        dataManager.setPvpDropsEnabled(player, enable);
        // Same effect as cooldown(player, Cooldowns.dropsMillis()), written inline; the expiry is
        // set only after the flag is saved.
        cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + Cooldowns.dropsMillis());
        OpvpMessages.send(player, ConcatCompat.c211(String.valueOf(enable ? ChatColor.GREEN : ChatColor.YELLOW),
                lang.msg(enable ? "drops_on" : "drops_off")));
        return true;
    }

    /**
     * Sets a fresh expiry of now plus millis, overwriting any previous one.
     */
    public void cooldown(Player p, long millis) {
        cooldownUntil.put(p.getUniqueId(), System.currentTimeMillis() + millis);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Delegates to TabCompletionHelper with the alias, so both labels share completions.
        return TabCompletionHelper.complete(alias, args);
    }

    public void sendCooldown(Player player, long remainMillis) {
        // The true flag is the only difference from PvpCommand's sendCooldown call.
        CooldownMessages.send(player, lang, remainMillis, true);
    }
}
