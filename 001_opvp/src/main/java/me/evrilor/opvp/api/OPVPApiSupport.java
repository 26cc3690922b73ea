/*
 * Sets up the public API at enable time. It registers the assist tracker as an event listener,
 * then wraps the existing /bounty and /pvpstats handlers in extensions that fall back to the
 * original handlers, binds /opvphelp, and finally publishes the API through OPVP. shutdown
 * reverses the published and listening parts.
 */
package me.evrilor.opvp.api;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

final class OPVPApiSupport {
   private final OpvpPlugin plugin;
   private final AssistTracker assists;
   private final OPVPApiImpl api;

   private OPVPApiSupport(OpvpPlugin plugin, AssistTracker assists, OPVPApiImpl api) {
      this.plugin = plugin;
      this.assists = assists;
      this.api = api;
   }

   static OPVPApiSupport install(OpvpPlugin plugin) {
      AssistTracker assists = new AssistTracker(plugin);
      // The tracker is registered as a listener before the API exists, so assists are counted from
      // the start.
      plugin.getServer().getPluginManager().registerEvents(assists, plugin);
      CommandExecutor bountyExecutor = null;
      TabCompleter bountyCompleter = null;
      BountyBridge bounties = null;
      PluginCommand bounty = plugin.getCommand("bounty");
      if (bounty != null) {
         // The current handlers are read before they are replaced, so the extension can hand off
         // to them. Swapping the order would make the extension its own delegate.
         bountyExecutor = bounty.getExecutor();
         bountyCompleter = bounty.getTabCompleter();
         // create may return null. The extension is still installed with the null bridge, so
         // /bounty keeps working and only the leaderboard reports unavailable.
         bounties = BountyBridge.create(bountyExecutor);
         BountyCommandExtension extension = new BountyCommandExtension(
               plugin, bounties, bountyExecutor, bountyCompleter);
         bounty.setExecutor(extension);
         bounty.setTabCompleter(extension);
         if (bounties == null) {
            plugin.getLogger().warning("Bounty API access could not be initialized; /bounty leaderboard will report unavailable.");
         }
      }
      PluginCommand pvpstats = plugin.getCommand("pvpstats");
      if (pvpstats != null) {
         CommandExecutor statsExecutor = pvpstats.getExecutor();
         TabCompleter statsCompleter = pvpstats.getTabCompleter();
         PvpStatsCommandExtension extension = new PvpStatsCommandExtension(
               plugin, assists, statsExecutor, statsCompleter);
         pvpstats.setExecutor(extension);
         pvpstats.setTabCompleter(extension);
      }
      PluginCommand help = plugin.getCommand("opvphelp");
      if (help != null) {
         // OpvpHelpFeature rebinds /opvphelp to another LegacyHelpCommand later in
         // ModernDialogPlugin. Both show the same output, so the later binding wins harmlessly.
         LegacyHelpCommand legacyHelp = new LegacyHelpCommand(plugin);
         help.setExecutor(legacyHelp);
         help.setTabCompleter(legacyHelp);
      }
      // The API is published only after the commands are wrapped, so the bounty bridge it holds
      // matches the one the /bounty extension uses.
      OPVPApiImpl api = new OPVPApiImpl(plugin, assists, bounties);
      OPVP.install(api);
      plugin.getLogger().info("OPVP public API " + OPVP.API_VERSION + " enabled.");
      return new OPVPApiSupport(plugin, assists, api);
   }

   void shutdown() {
      // The API is withdrawn first, so no outside call reaches the tracker while it shuts down.
      OPVP.clear(api);
      assists.shutdown();
   }
}
