/*
 * Handles a Bukkit command that lets a player view or change their own PvP flag, plus an
 * operator-only /changepvp path that sets the flag for another online player. The flag itself is
 * read and written through PlayerDataManager. This class decides whether a change is allowed by
 * checking combat state from CombatListener and a per-player cooldown kept in memory by UUID. Most
 * messages come from Language keys, but a few hard-coded strings are chosen by comparing the
 * language code with "pl". Tab completion is passed on to TabCompletionHelper.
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

public class PvpCommand implements CommandExecutor, TabCompleter {

    private final PlayerDataManager dataManager;
    private final Language lang;
    private final CombatListener combat;
    /**
     * Stores the absolute end time of each player's cooldown in epoch milliseconds, keyed by UUID;
     * entries are only ever overwritten, never removed.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public PvpCommand(PlayerDataManager dataManager, Language lang, CombatListener combat) {
        this.dataManager = dataManager;
        this.lang = lang;
        this.combat = combat;
    }
    /**
     * Returns the milliseconds still left, and 0 when the player has no entry or it has expired;
     * for example, an end time of 10000 at a current time of 7500 gives 2500.
     */
    private long remaining(Player p) {
        return Math.max(0, cooldownUntil.getOrDefault(p.getUniqueId(), 0L) - System.currentTimeMillis());
    }
    private void cooldown(Player p, long ms) {
        cooldownUntil.put(p.getUniqueId(), System.currentTimeMillis() + ms);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Branches on the alias that was typed, so /changepvp is handled before the player-only
        // check and also works for non-player senders who are op.
        if (label.equalsIgnoreCase("changepvp")) {
            if (!sender.isOp()) {
                sender.sendMessage("§c✖ [SERVER]: You must be an OP to use /changepvp.");
                return true;
            }

            // Requires exactly a player name in args[0] and on or off in args[1], ignoring case;
            // any other shape gets the usage line.
            if (args.length != 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                sender.sendMessage("§c✖ [SERVER]: Usage: /changepvp <player> <on|off>");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target != null) {
                // The operator path skips the combat and cooldown checks and does not start a
                // cooldown for the target.
                dataManager.setPvpEnabled(target, args[1].equalsIgnoreCase("on"));
                target.sendMessage("§a✔ [SERVER]: PVP status changed to " + (args[1].equalsIgnoreCase("on") ? "ON" : "OFF"));
                sender.sendMessage("§a✔ [SERVER]: PVP status updated for the player.");
                return true;
            }
            sender.sendMessage("§c✖ [SERVER]: Player not found or not online.");
            return true;
        }

        if (!(sender instanceof Player p)) {
            sender.sendMessage(lang.msg("only_players"));
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean enabled = dataManager.isPvpEnabled(p);
            p.sendMessage(lang.getCode().equals("pl")
                    ? "[SERVER]: \uD83D\uDDE1 PvP jest obecnie " + (enabled ? "WŁĄCZONE" : "WYŁĄCZONE") + "."
                    : "[SERVER]: \uD83D\uDDE1 PvP is currently " + (enabled ? "ON" : "OFF") + ".");
            return true;
        }

        boolean newState;
        // With no arguments, the command toggles the player's current flag.
        if (args.length == 0) {
            newState = !dataManager.isPvpEnabled(p);
        } else {
            if (args.length != 1 || (!args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off"))) {
                p.sendMessage(ChatColor.RED + lang.msg("pvp_usage"));
                return true;
            }
            newState = args[0].equalsIgnoreCase("on");
        }

        // The combat check runs before the same-state check, so during combat even a request that
        // would change nothing is refused.
        if (combat.isInCombat(p)) {
            p.sendMessage(ChatColor.RED + lang.msg("combat_cannot_pvp"));
            return true;
        }
        // Asking for the state the player already has only repeats the on/off message; it neither
        // checks nor restarts the cooldown.
        if (newState == dataManager.isPvpEnabled(p)) {
            String message = lang.msg(newState ? "pvp_on" : "pvp_off");
            p.sendMessage((newState ? ChatColor.GREEN : ChatColor.YELLOW) + message);
            return true;
        }
        long rem = remaining(p);
        if (rem > 0) { sendCooldown(p, rem); return true; }
        dataManager.setPvpEnabled(p, newState);
        // The cooldown starts only after an actual change, measured from this moment.
        cooldown(p, Cooldowns.pvpMillis());
        String message = lang.msg(newState ? "pvp_on" : "pvp_off");
        p.sendMessage((newState ? ChatColor.GREEN : ChatColor.YELLOW) + message);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        return TabCompletionHelper.complete(alias, args);
    }

    private void sendCooldown(Player p, long ms) {
        // Rounds up so any fraction counts as a whole second; for example, 2500 ms is shown as 3
        // and 1 ms as 1.
        long sec = (long) Math.ceil(ms / 1000.0);
        p.sendMessage(lang.getCode().equals("pl")
                ? "§b[SERVER]: ⏳ Musisz odczekać jeszcze " + sec + " s."
                : "§b[SERVER]: ⏳ You must wait another " + sec + "s.");
    }
}
