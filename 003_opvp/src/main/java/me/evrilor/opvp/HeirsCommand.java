/*
 * Handles a player's heir list through the shared HeirManager. "list" prints each heir by name or
 * UUID. "add <player>" and "remove <player>" resolve the target, reject the player themselves,
 * change the manager and save only when the change took effect. Anything else prints three usage
 * lines. The message language comes from pl(), evaluated once per command, and every branch
 * returns true, so Bukkit never falls back to its own usage text.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Heir management command: add, remove and list a player's heirs.
 */
public final class HeirsCommand implements CommandExecutor, TabCompleter
{
    public final HeirManager manager;

    public HeirsCommand(HeirManager manager)
    {
        this.manager = manager;
    }

    public boolean pl()
    {
        try
        {
            // Any failure here, such as a null plugin or language or a failed cast, is caught and
            // read as false.
            OpvpPlugin plugin = (OpvpPlugin) Bukkit.getPluginManager().getPlugin("");
            return plugin.getLanguage().getCode().equals("");
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    public String p()
    {
        return "§6[SERVER]: ";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        // Console and other non-player senders are stopped here because the heir data is keyed by
        // the sender's player UUID.
        if (!(sender instanceof Player))
        {
            OpvpMessages.send(sender, ConcatCompat.c128(
                pl() ?
                "Tej komendy może użyć tylko gracz." :
                ""));
            return true;
        }

        Player player = (Player) sender;
        // Evaluated once and reused by every message below instead of repeating the plugin lookup.
        boolean pl = pl();

        if (args.length == 1 && args[0].equalsIgnoreCase("list"))
        {
            List<UUID> heirs = manager.getHeirs(player.getUniqueId());
            if (heirs.isEmpty())
            {
                OpvpMessages.send(player,
                    ConcatCompat.c129(p(), pl ?
                    "Twoi spadkobiercy: brak." :
                    ""));
                return true;
            }

            OpvpMessages.send(player, ConcatCompat.c130(p(), pl ?
                "Twoi spadkobiercy:" :
                ""));
            for (UUID heir : heirs)
            {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(heir);
                // An heir whose OfflinePlayer name is null is printed as the raw UUID instead.
                OpvpMessages.send(player, ConcatCompat.c131(String.valueOf(
                    offline.getName() != null ? (Object) offline.getName() : (Object) heir)));
            }
            return true;
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("add") ||
            args[0].equalsIgnoreCase("remove")))
        {
            OfflinePlayer target = manager.resolve(args[1]);
            if (target == null)
            {
                OpvpMessages.send(player, ConcatCompat.c132(
                    pl ?
                    "Nie znaleziono gracza." :
                    ""));
                return true;
            }

            // Comparing UUIDs rather than typed names catches the player naming themselves in any
            // letter case.
            if (target.getUniqueId().equals(player.getUniqueId()))
            {
                OpvpMessages.send(player, ConcatCompat.c133(
                    pl ?
                    "Nie możesz ustawić siebie jako spadkobiercy." :
                    ""));
                return true;
            }

            boolean add = args[0].equalsIgnoreCase("add");
            // Each manager call reports whether the change happened; a false result is reported as
            // the target already being, or not being, an heir.
            boolean done = add ? manager.add(player.getUniqueId(), target.getUniqueId()) :
                manager.remove(player.getUniqueId(), target.getUniqueId());

            if (done)
            {
                // A false result skips save, so a rejected change writes nothing.
                manager.save();
                OpvpMessages.send(player,
                    ConcatCompat.c134(p(), add ?
                    (pl ? "Dodano spadkobiercę: " : "") :
                    (pl ? "Usunięto spadkobiercę: " : ""),
                    targetName(target)));
            }
            else
            {
                OpvpMessages.send(player, ConcatCompat.c135(add ? (pl ?
                    "Ten gracz jest już Twoim spadkobiercą." :
                    "") :
                    (pl ?
                    "Ten gracz nie jest Twoim spadkobiercą." :
                    "")));
            }
            return true;
        }

        // Any other argument shape, including no arguments or a wrong count, lands here.
        OpvpMessages.send(player, ConcatCompat.c136(p(), pl ? "dodaj spadkobiercę" : "add an heir"));
        OpvpMessages.send(player, ConcatCompat.c137(p(), pl ? "usuń spadkobiercę" : "remove an heir"));
        OpvpMessages.send(player, ConcatCompat.c138(p(), pl ? "wyświetl spadkobierców" : "list your heirs"));
        return true;
    }

    public String targetName(OfflinePlayer target)
    {
        return target.getName() != null ? target.getName() : target.getUniqueId().toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String label, String[] args)
    {
        if (args.length == 1)
        {
            List<String> options = new ArrayList<String>(
                    Arrays.asList("add", "remove", "list"));
            // Example: "RE" lowercases to "re", leaving only "remove"; an empty first argument
            // keeps all three options.
            String prefix = args[0].toLowerCase();
            options.removeIf(value -> !value.startsWith(prefix));
            return options;
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("add") ||
            args[0].equalsIgnoreCase("remove")))
        {
            String prefix = args[1].toLowerCase();
            List<String> names = new ArrayList<String>();
            // Only online players are suggested, matched case-insensitively but returned with
            // their own capitalisation.
            for (Player online : Bukkit.getOnlinePlayers())
            {
                if (online.getName().toLowerCase().startsWith(prefix))
                    names.add(online.getName());
            }
            return names;
        }

        return Collections.emptyList();
    }
}
