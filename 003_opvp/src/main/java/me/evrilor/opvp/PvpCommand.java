/*
 * Manages each player's PvP flag through two labels on one executor: the OP-only changepvp label
 * sets any online player's flag directly, while a player's own command reports, toggles or sets it
 * via PlayerDataManager. Self-changes pass combat, no-op and cooldown gates in that order, and
 * only an actual change starts a cooldown. The cooldown is kept as an absolute expiry per UUID in
 * cooldownUntil and read back through remaining.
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

// /pvp [on|off|status] — przełącza PvP gracza, z cooldownem po zmianie; /changepvp dla OP.
public class PvpCommand implements CommandExecutor, TabCompleter {

    public final PlayerDataManager dataManager;
    public final Language lang;
    public final CombatListener combat;
    /**
     * Epoch-millisecond expiry per player UUID; a missing entry means no cooldown.
     */
    public final Map<UUID, Long> cooldownUntil = new HashMap<>(); // ms

    public PvpCommand(PlayerDataManager dataManager, Language lang, CombatListener combat) {
        this.dataManager = dataManager;
        this.lang = lang;
        this.combat = combat;
    }

    /**
     * Clamps at zero: expiry 10_000 with now 7_500 gives 2_500, while a missing entry (0 minus
     * now) or a past expiry gives 0.
     */
    public long remaining(Player p) {
        return Math.max(0, cooldownUntil.getOrDefault(p.getUniqueId(), 0L) - System.currentTimeMillis());
    }

    /**
     * Replaces any earlier expiry instead of extending it.
     */
    public void cooldown(Player p, long millis) {
        cooldownUntil.put(p.getUniqueId(), System.currentTimeMillis() + millis);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Selected by label, so this branch bypasses the combat, no-op and cooldown gates and
        // leaves the target's cooldown untouched.
        if (label.equalsIgnoreCase("changepvp")) {
            if (!sender.isOp()) {
                OpvpMessages.send(sender, "§c[SERVER]: You must be an OP to use /changepvp.");
                return true;
            }

            // Needs exactly a player name plus on or off in any case; otherwise only usage is
            // shown.
            if (args.length != 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
                OpvpMessages.send(sender, "\u00a7c[SERVER]: \ue100Usage:\ue101 /changepvp <player> <on|off>");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                OpvpMessages.send(sender, "§c[SERVER]: Player not found or not online.");
                return true;
            }

            boolean enable = args[1].equalsIgnoreCase("on");
            dataManager.setPvpEnabled(target, enable);

            String status = enable ? "ON" : "OFF";
            OpvpMessages.send(target, "§a[SERVER]: PVP status changed to " + status);
            OpvpMessages.send(sender, "§a[SERVER]: PVP status updated for the player.");
            return true;
        }

        if (!(sender instanceof Player)) {
            OpvpMessages.send(sender, lang.msg("only_players"));
            return true;
        }
        Player player = (Player) sender;

        // Only the single argument status reports; language code pl uses c200, any other code uses
        // c201.
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean enabled = dataManager.isPvpEnabled(player);
            String statusText = lang.getCode().equals("pl")
                    ? ConcatCompat.c200(enabled ? "WŁĄCZONE" : "WYŁĄCZONE")
                    : ConcatCompat.c201(enabled ? "ON" : "OFF");
            OpvpMessages.send(player, statusText);
            return true;
        }

        boolean enable;
        // No argument flips the stored flag, one on/off argument sets it, and anything else,
        // including extra arguments, gets the usage text.
        if (args.length == 0) {
            // Brak argumentu — toggle
            enable = !dataManager.isPvpEnabled(player);
        } else if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            enable = args[0].equalsIgnoreCase("on");
        } else {
            OpvpMessages.send(player, ConcatCompat.c202(String.valueOf(ChatColor.RED), lang.msg("pvp_usage")));
            return true;
        }
        // Podczas walki PvP nie da się zmienić — gracz musi wyjść z combat
        if (combat.isInCombat(player)) {
            OpvpMessages.send(player, ConcatCompat.c203(String.valueOf(ChatColor.RED), lang.msg("combat_cannot_pvp")));
            return true;
        }
        // Requesting the current state only confirms it and skips the cooldown check, so it
        // neither waits nor restarts the timer; the combat check above still runs first.
        if (enable == dataManager.isPvpEnabled(player)) {
            OpvpMessages.send(player, ConcatCompat.c204(String.valueOf(enable ? ChatColor.GREEN : ChatColor.YELLOW),
                    lang.msg(enable ? "pvp_on" : "pvp_off")));
            return true;
        }

        // With, say, 2_500 ms left the change is refused and the stored flag stays as it was.
        long rem = remaining(player);
        if (rem > 0) {
            sendCooldown(player, rem);
            return true;
        }
        dataManager.setPvpEnabled(player, enable);
        // The cooldown starts only after the flag is written, with its length read from
        // Cooldowns.pvpMillis() on each change.
        cooldown(player, Cooldowns.pvpMillis());
        OpvpMessages.send(player, ConcatCompat.c205(String.valueOf(enable ? ChatColor.GREEN : ChatColor.YELLOW),
                lang.msg(enable ? "pvp_on" : "pvp_off")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return TabCompletionHelper.complete(alias, args);
    }

    public void sendCooldown(Player player, long remainMillis) {
        // Passes false as the last argument, where PvpDropsCommand passes true.
        CooldownMessages.send(player, lang, remainMillis, false);
    }
}
