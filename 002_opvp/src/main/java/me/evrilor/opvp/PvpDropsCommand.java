/*
 * Toggles whether PvP drops apply to a player, with the flag itself held by PlayerDataManager.
 * When invoked as "changepvpdrops", an operator sets the flag for any online player with no combat
 * or cooldown checks. Otherwise the caller changes their own flag only when CombatListener says
 * they are out of combat and their per-player cooldown, kept in the in-memory UUID map, has run
 * out. Text comes from Language or fixed strings, and Polish is used when the language code is
 * "pl".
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

public class PvpDropsCommand implements CommandExecutor, TabCompleter {

    public final PlayerDataManager dataManager;
    public final Language lang;
    public final CombatListener combat;

    // czas (ms) do którego gracz nie może zmienić statusu
    public final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public PvpDropsCommand(PlayerDataManager dataManager, Language lang, CombatListener combat) {
        this.dataManager = dataManager;
        this.lang = lang;
        this.combat = combat;
    }

    // zwraca ile ms zostało (0 = gotowe)
    public long remaining(Player player) {
        // A player who has no entry defaults to a deadline of 0, so they have no time left. The
        // max clamps a past deadline to 0 instead of a negative value: until=10 000 and now=7 500
        // gives 2 500 ms left.
        long until = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        return Math.max(0L, until - System.currentTimeMillis());
    }

    // nadaj cooldown graczowi
    public void cooldown(Player player, long millis) {
        // Replaces any earlier deadline rather than extending it.
        cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + millis);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // ===== Tryb admina: /changepvpdrops <player> <on|off> — bez combat-locka i cooldowna =====
        if (label.equalsIgnoreCase("changepvpdrops")) {
            // The mode is chosen by the label typed, not by the arguments, so the OP check guards
            // only the admin label.
            if (!sender.isOp()) {
                sender.sendMessage("§c✖ [SERVER]: You must be an OP to use /changepvpdrops.");
                return true;
            }
            // Needs exactly a name plus a case-insensitive on or off; any other shape prints usage
            // and changes nothing.
            if (args.length != 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                sender.sendMessage("§c✖ [SERVER]: Usage: /changepvpdrops <player> <on|off>");
                return true;
            }

            // Matches only a full, exact online name, so offline players cannot be changed this
            // way.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage("§c✖ [SERVER]: Player not found or not online.");
                return true;
            }

            boolean enable = args[1].equalsIgnoreCase("on");
            // The admin path never writes cooldownUntil, so the target's own cooldown is left as
            // it was.
            dataManager.setPvpDropsEnabled(target, enable);

            target.sendMessage("§a✔ [SERVER]: PVP drops status changed to " + (enable ? "ON" : "OFF"));
            sender.sendMessage("§a✔ [SERVER]: PVP drops status updated for the player.");
            return true;
        }

        // ===== Tryb normalny: /pvpdrops ... =====
        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.msg("only_players"));
            return true;
        }
        Player player = (Player) sender;

        // Only the exact single argument "status" reads the flag without changing it.
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            boolean enabled = dataManager.isPvpDropsEnabled(player);
            player.sendMessage(lang.getCode().equals("pl")
                    ? ConcatCompat.c206(enabled ? "WŁĄCZONE" : "WYŁĄCZONE")
                    : ConcatCompat.c207(enabled ? "ON" : "OFF"));
            return true;
        }

        if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            // Blokada w combacie
            if (combat.isInCombat(player)) {
                // Combat is checked first, so a refused toggle never reaches the cooldown logic.
                player.sendMessage(ConcatCompat.c209(String.valueOf(ChatColor.RED), lang.msg("combat_cannot_drops")));
                return true;
            }

            boolean wantsEnable = args[0].equalsIgnoreCase("on");
            boolean currentlyEnabled = dataManager.isPvpDropsEnabled(player);

            // Jeśli ustawia status, który już ma — nie konsumuj cooldowna
            if (wantsEnable == currentlyEnabled) {
                player.sendMessage(ConcatCompat.c210(String.valueOf(wantsEnable ? ChatColor.GREEN : ChatColor.YELLOW),
                        lang.msg(wantsEnable ? "drops_on" : "drops_off")));
                return true;
            }

            // The cooldown is checked only after confirming the status would really change, so
            // repeating the current status never reports a wait.
            long remaining = remaining(player);
            if (remaining > 0) {
                sendCooldown(player, remaining);
                return true;
            }
            dataManager.setPvpDropsEnabled(player, wantsEnable);
            // The cooldown starts only after a successful change. If Cooldowns.dropsMillis()
            // returns 30 000, the next real toggle is allowed 30 s later.
            cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + Cooldowns.dropsMillis());
            player.sendMessage(ConcatCompat.c211(String.valueOf(wantsEnable ? ChatColor.GREEN : ChatColor.YELLOW),
                    lang.msg(wantsEnable ? "drops_on" : "drops_off")));
            return true;
        }

        // Any other argument count or word falls through to the usage message.
        player.sendMessage(ConcatCompat.c208(String.valueOf(ChatColor.RED), lang.msg("drops_usage")));
        return true;
    }

    public void sendCooldown(Player player, long ms) {
        // Rounds up so a positive remainder never shows as 0: 1 ms becomes 1 s, and 1 500 ms
        // becomes 2 s.
        long sec = (long) Math.ceil(ms / 1000.0);
        player.sendMessage(lang.getCode().equals("pl")
                ? "§b[SERVER]: ⏳ Musisz odczekać jeszcze " + sec + " s."
                : "§b[SERVER]: ⏳ You must wait another " + sec + "s.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion for both labels is left to TabCompletionHelper, which is given the alias and
        // the arguments.
        return TabCompletionHelper.complete(alias, args);
    }
}
