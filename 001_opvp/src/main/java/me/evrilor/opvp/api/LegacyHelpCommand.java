/*
 * Sends a fixed list of the plugin's player and admin commands in Polish, German or English,
 * chosen from the plugin's language code. It takes no arguments and offers no tab completions.
 * Every line goes through OutgoingTranslations.translate before it reaches the sender.
 */
package me.evrilor.opvp.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class LegacyHelpCommand implements CommandExecutor, TabCompleter {
   /**
    * Read on each command so a language change takes effect at once, with no need to rebuild the
    * handler.
    */
   private final OpvpPlugin plugin;

   LegacyHelpCommand(OpvpPlugin plugin) {
      this.plugin = plugin;
   }

   /**
    * Ignores args and label, so opvphelp and the /opvp help route in OpvpHelpFeature show the same
    * text.
    */
   public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      // The language code is read on every call, not cached, so switching language is picked up on
      // the next call.
      String code = plugin.getLanguage().getCode();
      // Matching is on the prefix after lowercasing with Locale.ROOT, so "pl", "PL" and "pl_PL"
      // all pick Polish, and "DE" picks German. A null code or any other prefix, such as "en",
      // falls through to English.
      if (code != null && code.toLowerCase(Locale.ROOT).startsWith("pl")) {
         sendPolish(sender);
      } else if (code != null && code.toLowerCase(Locale.ROOT).startsWith("de")) {
         sendGerman(sender);
      } else {
         sendEnglish(sender);
      }
      // Returning true marks the command as handled in every branch, so Bukkit never prints the
      // plugin.yml usage text for it.
      return true;
   }

   /**
    * The three send methods must list the same commands in the same order. A command added to one
    * language but not the others gives players different help depending on the server language.
    */
   private void sendEnglish(CommandSender sender) {
      // The § sequences are Minecraft formatting codes. §b and §7 set the colour of the header and
      // of the command syntax, and §f switches the description to white.
      sender.sendMessage(OutgoingTranslations.translate("§b[SERVER]: §fopvp commands:"));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvp [on|off|status] §f(/changepvp) - Toggle or check your PvP status."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpdrops [on|off|status] §f(/changepvpdrops) - Toggle or check PvP drops."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpclan <help|info|join|leave|list|create|manage|get_goals|goal_reward> §f- Clan commands."));
      sender.sendMessage(OutgoingTranslations.translate("§7/clanchat <message> §f(/cc) - Clan-only chat."));
      sender.sendMessage(OutgoingTranslations.translate("§7/rival <challenge|end|list|get_goals|rules|accept|deny> §f(/rivals) - Rival commands."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpstats <kills|deaths|assists|damage_dealt|damage_taken|kd|kill_streak|leaderboard|help> [player]"));
      sender.sendMessage(OutgoingTranslations.translate("§7/bounty <list|leaderboard|set <player>> §f- Bounty commands."));
      sender.sendMessage(OutgoingTranslations.translate("§7/heirs <add|remove|list> [player] §f- Protected-drop heirs."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvp <info|reload|backup|cooldown> ... §f- Administration (permission required)."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvphelp §f- Show this command list."));
   }

   private void sendPolish(CommandSender sender) {
      sender.sendMessage(OutgoingTranslations.translate("§b[SERVER]: §fKomendy opvp:"));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvp [on|off|status] §f(/changepvp) - Zmień lub sprawdź status PvP."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpdrops [on|off|status] §f(/changepvpdrops) - Zmień lub sprawdź drop PvP."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpclan <help|info|join|leave|list|create|manage|get_goals|goal_reward> §f- Komendy klanów."));
      sender.sendMessage(OutgoingTranslations.translate("§7/clanchat <wiadomość> §f(/cc) - Czat klanowy."));
      sender.sendMessage(OutgoingTranslations.translate("§7/rival <challenge|end|list|get_goals|rules|accept|deny> §f(/rivals) - Komendy rywali."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpstats <kills|deaths|assists|damage_dealt|damage_taken|kd|kill_streak|leaderboard|help> [gracz]"));
      sender.sendMessage(OutgoingTranslations.translate("§7/bounty <list|leaderboard|set <gracz>> §f- Komendy nagród za graczy."));
      sender.sendMessage(OutgoingTranslations.translate("§7/heirs <add|remove|list> [gracz] §f- Zarządzanie spadkobiercami przedmiotów."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvp <info|reload|backup|cooldown> ... §f- Administracja (wymagane uprawnienie)."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvphelp §f- Wyświetl tę listę komend."));
   }

   private void sendGerman(CommandSender sender) {
      sender.sendMessage(OutgoingTranslations.translate("§b[SERVER]: §fopvp-Befehle:"));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvp [on|off|status] §f(/changepvp) - PvP umschalten oder Status prüfen."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpdrops [on|off|status] §f(/changepvpdrops) - PvP-Drops umschalten oder prüfen."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpclan <help|info|join|leave|list|create|manage|get_goals|goal_reward> §f- Clan-Befehle."));
      sender.sendMessage(OutgoingTranslations.translate("§7/clanchat <Nachricht> §f(/cc) - Clan-Chat."));
      sender.sendMessage(OutgoingTranslations.translate("§7/rival <challenge|end|list|get_goals|rules|accept|deny> §f(/rivals) - Rivalen-Befehle."));
      sender.sendMessage(OutgoingTranslations.translate("§7/pvpstats <kills|deaths|assists|damage_dealt|damage_taken|kd|kill_streak|leaderboard|help> [Spieler]"));
      sender.sendMessage(OutgoingTranslations.translate("§7/bounty <list|leaderboard|set <Spieler>> §f- Kopfgeld-Befehle."));
      sender.sendMessage(OutgoingTranslations.translate("§7/heirs <add|remove|list> [Spieler] §f- Erben für geschützte Drops."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvp <info|reload|backup|cooldown> ... §f- Administration (Berechtigung erforderlich)."));
      sender.sendMessage(OutgoingTranslations.translate("§7/opvphelp §f- Diese Befehlsliste anzeigen."));
   }

   /**
    * An empty list, not null, is returned on purpose, since a null return makes Bukkit fall back
    * to suggesting online player names.
    */
   public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
      return Collections.emptyList();
   }
}
