/*
 * Wraps the existing /opvp handler so that "/opvp help" shows the command list under the opvp.help
 * permission, while every other use needs opvp.reload and is passed to the original handler. Tab
 * completion follows the same split, adding "help" to the original suggestions. It also binds
 * /opvphelp to the help list.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

final class OpvpHelpFeature {
   private OpvpHelpFeature() {
   }

   static void install(final OpvpPlugin plugin) {
      PluginCommand command = plugin.getCommand("opvp");
      if (command == null) {
         return;
      }
      // The original handler and completer are captured before they are replaced, and the wrappers
      // hand off to them.
      final CommandExecutor delegate = command.getExecutor();
      final TabCompleter delegateTab = command.getTabCompleter();
      final LegacyHelpCommand help = new LegacyHelpCommand(plugin);
      command.setExecutor(new CommandExecutor() {
         public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Only a single "help" argument in any case takes this path. "/opvp HELP" shows help,
            // while "/opvp help x" goes on to the opvp.reload check.
            if (args != null && args.length == 1 && "help".equalsIgnoreCase(args[0])) {
               if (!sender.hasPermission("opvp.help")) {
                  deny(sender, command);
                  return true;
               }
               // The help list ignores arguments, so empty args are passed.
               return help.onCommand(sender, command, label, new String[0]);
            }
            // All other forms, including no arguments, require opvp.reload here, whatever checks
            // the original handler makes itself.
            if (!sender.hasPermission("opvp.reload")) {
               deny(sender, command);
               return true;
            }
            // With no original handler this returns false, so Bukkit shows the command's usage
            // text.
            return delegate != null && delegate.onCommand(sender, command, label, args);
         }
      });
      command.setTabCompleter(new TabCompleter() {
         public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
            if (args == null) return Collections.emptyList();
            if (!sender.hasPermission("opvp.reload")) {
               // Senders without opvp.reload can only be offered "help". For example, a typed "he"
               // matches, but "x" gets nothing.
               if (sender.hasPermission("opvp.help") && args.length == 1
                     && "help".startsWith(args[0].toLowerCase())) {
                  return Collections.singletonList("help");
               }
               return Collections.emptyList();
            }
            List<String> out = new ArrayList<String>();
            if (delegateTab != null) {
               List<String> delegated = delegateTab.onTabComplete(sender, command, label, args);
               if (delegated != null) out.addAll(delegated);
            }
            if (sender.hasPermission("opvp.help") && args.length == 1
                  && "help".startsWith(args[0].toLowerCase())
                  && !containsIgnoreCase(out, "help")) {
               out.add("help");
            }
            return out;
         }
      });
      PluginCommand alias = plugin.getCommand("opvphelp");
      if (alias != null) {
         alias.setExecutor(help);
         alias.setTabCompleter(help);
      }
   }

   private static boolean containsIgnoreCase(List<String> values, String expected) {
      for (String value : values) if (expected.equalsIgnoreCase(value)) return true;
      return false;
   }

   private static void deny(CommandSender sender, Command command) {
      // Uses the command's own permission message when one is set, and otherwise a fixed English
      // line. Either one goes through the translation hook.
      String message = command == null ? null : command.getPermissionMessage();
      if (message == null || message.isEmpty()) {
         message = "[SERVER]: You don't have permission to use /opvp.";
      }
      sender.sendMessage(OutgoingTranslations.translate(message));
   }
}
