/*
 * Handles /opvpadmin with two subcommands, forwarding each to a ReloadCommand under the label it
 * expects, "opvpreload" or "opvpbackup". Backup create first saves rival and clan data, and backup
 * load reloads them afterwards, so memory and files agree around the delegate call. Tab completion
 * offers the subcommand names and hands backup arguments to the same delegate.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

public final class OpvpAdminCommand implements CommandExecutor, TabCompleter {
    public final ReloadCommand delegate;
    public final Language language;
    /**
     * Installs only the tab completer here; the caller sets the executor.
     */
    public OpvpAdminCommand(OpvpPlugin plugin, Language language){
        this.delegate = new ReloadCommand(plugin, language);
        this.language = language;
        PluginCommand existing = plugin.getCommand("opvpadmin");
        if (existing != null) {
            existing.setTabCompleter(this);
        }
    }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        if(args==null || args.length==0) return usage(sender);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if("reload".equals(sub)){
            // Extra arguments after reload are rejected rather than ignored.
            if(args.length!=1) return usage(sender);
            return delegate.onCommand(sender, command, "opvpreload", new String[0]);
        }
        if("backup".equals(sub)){
            // rest[0] is the backup action, and rest goes to the delegate unchanged.
            if(args.length<2) return usage(sender);
            String[] rest = Arrays.copyOfRange(args,1,args.length);
            if("create".equalsIgnoreCase(rest[0])){ RivalAccess.saveAll(); ClanFeatureAccess.saveAll(); }
            boolean ok = delegate.onCommand(sender, command, "opvpbackup", rest);
            // The reload runs whether or not the delegate reported success.
            if("load".equalsIgnoreCase(rest[0])){ RivalAccess.reloadAll(); ClanFeatureAccess.reloadAll(); }
            return ok;
        }
        return usage(sender);
    }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){
        if(args==null) return Collections.emptyList();
        if(args.length==1) return partial(args[0],Arrays.asList("reload","backup"));
        if(args.length>=2 && "backup".equalsIgnoreCase(args[0])) return delegate.onTabComplete(sender, command, "opvpbackup", Arrays.copyOfRange(args,1,args.length));
        return Collections.emptyList();
    }
    /**
     * Returns true so Bukkit does not also print the plugin.yml usage; the Polish text is used
     * only when the language code is "pl".
     */
    public boolean usage(CommandSender sender){
        boolean pl = language != null && "pl".equalsIgnoreCase(language.getCode());
        sender.sendMessage(pl ? "§9[SERVER]: 🔧 Użycie: /opvpadmin reload lub /opvpadmin backup <create|load <kopia>>"
                : "§9[SERVER]: 🔧 Usage: /opvpadmin reload or /opvpadmin backup <create|load <backup>>");
        return true;
    }
    /**
     * Lowercases the prefix and compares candidates as given, and a null prefix matches all of
     * them. For example, "BA" becomes "ba" and yields ["backup"].
     */
    public static List<String> partial(String p, List<String> v){String s=p==null?"":p.toLowerCase(Locale.ROOT);ArrayList<String> out=new ArrayList<>();for(String x:v)if(x.startsWith(s))out.add(x);return out;}
}
