/*
 * Handles the player pvp command and the operator /changepvp command, told apart by the alias
 * label. Players can see their state, flip it with no arguments, or set on or off. A change is
 * blocked during combat, is skipped when the state would not change, and is rate-limited by an
 * in-memory per-player cooldown. The operator path skips the combat and cooldown checks and writes
 * the target's state through PlayerDataManager directly.
 */
package me.evrilor.opvp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PvpCommand implements CommandExecutor, TabCompleter {
    public final PlayerDataManager dataManager;
    public final Language lang;
    public final CombatListener combat;
    /**
     * Stores absolute expiry times in epoch milliseconds; it lives only in memory, so every
     * cooldown is lost on restart.
     */
    public final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public PvpCommand(PlayerDataManager dm, Language lang, CombatListener combat) {
        this.dataManager = dm;
        this.lang = lang;
        this.combat = combat;
    }

    public long remaining(Player p) {
        long until = cooldownUntil.getOrDefault(p.getUniqueId(), 0L);
        // A player with no entry gets 0; an expired entry is clamped to 0 instead of going
        // negative.
        return Math.max(0, until - System.currentTimeMillis());
    }

    public void cooldown(Player p, long millis) {
        // A new cooldown replaces any earlier one rather than adding to it.
        cooldownUntil.put(p.getUniqueId(), System.currentTimeMillis() + millis);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String l, String[] args) {
        // /changepvp <player> <on|off> (OP only)
        if (l.equalsIgnoreCase("changepvp")) {
            if (!sender.isOp()) {
                sender.sendMessage("§c✖ [SERVER]: You must be an OP to use /changepvp.");
                return true;
            }
            if (args.length != 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                sender.sendMessage("§c✖ [SERVER]: Usage: /changepvp <player> <on|off>");
                return true;
            }
            // Needs an exact, online player name; offline players cannot be changed this way.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage("§c✖ [SERVER]: Player not found or not online.");
                return true;
            }
            boolean enable = args[1].equalsIgnoreCase("on");
            dataManager.setPvpEnabled(target, enable);
            target.sendMessage("§a✔ [SERVER]: PVP status changed to " + (enable ? "ON" : "OFF"));
            sender.sendMessage("§a✔ [SERVER]: PVP status updated for the player.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.msg("only_players"));
            return true;
        }
        Player p = (Player) sender;

        // Report the current PVP state.
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean on = dataManager.isPvpEnabled(p);
            p.sendMessage(lang.getCode().equals("pl")
                ? ConcatCompat.c200(on ? "WŁĄCZONE" : "WYŁĄCZONE")
                : ConcatCompat.c201(on ? "ON" : "OFF"));
            return true;
        }

        boolean setTo;
        // With no arguments the current state is flipped; one argument must be on or off, and
        // anything else shows usage.
        if (args.length == 0) {
            // Toggle mode when no args: flip current state.
            setTo = !dataManager.isPvpEnabled(p);
        } else if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            // Explicit enable/disable.
            setTo = args[0].equalsIgnoreCase("on");
        } else {
            p.sendMessage(ConcatCompat.c202(String.valueOf(ChatColor.RED), lang.msg("pvp_usage")));
            return true;
        }

        // Block changes during combat
        if (combat.isInCombat(p)) {
            // The combat check comes before the cooldown check, so a player in combat sees the
            // combat message even while on cooldown.
            p.sendMessage(ConcatCompat.c203(String.valueOf(ChatColor.RED), lang.msg("combat_cannot_pvp")));
            return true;
        }

        // No-op if already in the requested state
        if (setTo == dataManager.isPvpEnabled(p)) {
            // Asking for the current state only repeats it and does not start a cooldown.
            String msgKey = setTo ? "pvp_on" : "pvp_off";
            ChatColor color = setTo ? ChatColor.GREEN : ChatColor.YELLOW;
            p.sendMessage(ConcatCompat.c204(String.valueOf(color), lang.msg(msgKey)));
            return true;
        }

        // Honor personal cooldown for real changes only
        long rem = remaining(p);
        // The cooldown is checked only for real changes; 1500 ms left is shown as 2 s.
        if (rem > 0) { sendCooldown(p, rem); return true; }

        // Persist + apply
        dataManager.setPvpEnabled(p, setTo);
        // The cooldown starts only after the new state is saved, and its length comes from
        // Cooldowns.
        cooldown(p, Cooldowns.pvpMillis());

        String msgKey = setTo ? "pvp_on" : "pvp_off";
        ChatColor color = setTo ? ChatColor.GREEN : ChatColor.YELLOW;
        p.sendMessage(ConcatCompat.c205(String.valueOf(color), lang.msg(msgKey)));
        return true;
    }

    // Tab completion is delegated to TabCompletionHelper.
    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String l, String[] a) {
        return TabCompletionHelper.complete(l, a);
    }

    public void sendCooldown(Player p, long millis) {
        // Rounds up to whole seconds, so any remaining fraction counts as a full second.
        long sec = (long) Math.ceil(millis / 1000.0);
        if (lang.getCode().equals("pl")) {
          p.sendMessage("§b[SERVER]: ⏳ Musisz odczekać jeszcze " + sec + " s.");
        } else {
          p.sendMessage("§b[SERVER]: ⏳ You must wait another " + sec + "s.");
        }
    }
}
