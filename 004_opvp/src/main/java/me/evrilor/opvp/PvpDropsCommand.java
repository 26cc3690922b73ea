/*
 * Lets a player switch their own PvP drops on or off, with a per-player cooldown, and lets an
 * operator set the flag for another online player. The command label picks the branch:
 * changepvpdrops is checked first and needs OP. Every other label must come from a player and
 * accepts status, on or off. The flag is read and written through the data manager, and combat
 * state comes from the combat listener. The cooldown is kept in this object's map from UUID to an
 * end time in epoch milliseconds.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PvpDropsCommand implements CommandExecutor, TabCompleter {
    private final PlayerDataManager dataManager;
    private final Language lang;
    private final CombatListener combat;
    /**
     * Maps a player's UUID to the epoch millisecond at which their cooldown ends; cooldown writes
     * entries and remaining reads them.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public PvpDropsCommand(PlayerDataManager dataManager, Language lang, CombatListener combat) {
        this.dataManager = dataManager;
        this.lang = lang;
        this.combat = combat;
    }

    /**
     * Returns the milliseconds left, clamped at zero; a player with no entry reads as 0L, which is
     * already in the past, so the result is 0.
     */
    private long remaining(Player p) {
        long until = cooldownUntil.getOrDefault(p.getUniqueId(), 0L);
        return Math.max(0, until - System.currentTimeMillis());
    }
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // /changepvpdrops <name> <on|off> – tylko OP
        if (label.equalsIgnoreCase("changepvpdrops")) {
            if (!sender.isOp()) {
                sender.sendMessage("§c✖ [SERVER]: You must be an OP to use /changepvpdrops.");
                return true;
            }
            if (args.length != 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
                sender.sendMessage("§c✖ [SERVER]: Usage: /changepvpdrops <player> <on|off>");
                return true;
            }

            // Matches only online players by exact name; any other name gives null and the
            // not-found reply.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage("§c✖ [SERVER]: Player not found or not online.");
                return true;
            }
            boolean on = args[1].equalsIgnoreCase("on");
            dataManager.setPvpDropsEnabled(target, on);
            target.sendMessage("§a✔ [SERVER]: PVP drops status changed to " + (on ? "ON" : "OFF"));
            sender.sendMessage("§a✔ [SERVER]: PVP drops status updated for the player.");
            return true;
        }

        // Poniżej: zwykły gracz
        if (!(sender instanceof Player p)) {
            sender.sendMessage(lang.msg("only_players"));
            return true;
        }

        // /pvpdrops status — pokaż aktualny stan
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean enabled = dataManager.isPvpDropsEnabled(p);
            String msg;
            if (lang.getCode().equals("pl")) {
                msg = "[SERVER]: 📦 Dropy PvP są obecnie " + (enabled ? "WŁĄCZONE" : "WYŁĄCZONE") + ".";
            } else {
                msg = "[SERVER]: 📦 PvP drops are currently " + (enabled ? "ON" : "OFF") + ".";
            }
            p.sendMessage(msg);
            return true;
        }        
        if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            // Being in combat blocks on and off before any state or cooldown check, so a player in
            // combat is refused even with no cooldown left.
            if (combat.isInCombat(p)) {
                p.sendMessage(ChatColor.RED + lang.msg("combat_cannot_drops"));
                return true;
            }
            boolean newState = args[0].equalsIgnoreCase("on");
            // Asking for the state already set only repeats that state's message and returns
            // before the cooldown check, so no cooldown is started or reported.
            if (newState == dataManager.isPvpDropsEnabled(p)) {
                p.sendMessage((newState ? ChatColor.GREEN : ChatColor.YELLOW) + lang.msg(newState ? "drops_on" : "drops_off"));
                return true;
            }
            long left = remaining(p);
            if (left > 0) {
                sendCooldown(p, left);

                return true;
            }
            dataManager.setPvpDropsEnabled(p, newState);
            // The cooldown starts only after an actual change, with the length that
            // Cooldowns.dropsMillis returns.
            cooldown(p, Cooldowns.dropsMillis());
            p.sendMessage((newState ? ChatColor.GREEN : ChatColor.YELLOW) + lang.msg(newState ? "drops_on" : "drops_off"));
            return true;
        }

        p.sendMessage(ChatColor.RED + lang.msg("drops_usage"));
        return true;
    }

    private void cooldown(Player p, long millis) {
        cooldownUntil.put(p.getUniqueId(), System.currentTimeMillis() + millis);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        return TabCompletionHelper.complete(alias, args);
    }
    private void sendCooldown(Player p, long millis) {
        // Rounds up to whole seconds so any remainder shows as at least 1; 1200 ms left shows as 2
        // s.
        long s = (long) Math.ceil(millis / 1000.0);
        p.sendMessage(lang.getCode().equals("pl")
                ? "§b[SERVER]: ⏳ Musisz odczekać jeszcze " + Long.toString(s) + " s."
                : "§b[SERVER]: ⏳ You must wait another " + Long.toString(s) + "s.");
    }
}
