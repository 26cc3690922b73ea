/*
 * Read-only queries on PvP state, combat, kill statistics, clans, rivals and bounties, plus two
 * setters. Queries take UUIDs so they work for offline players.
 */
package me.evrilor.opvp.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Versioned OPVP public API 1.0.
 */
public interface OPVPApi {
   String getApiVersion();

   String getPluginVersion();

   boolean isPvpEnabled(UUID player);

   boolean isPvpDropsEnabled(UUID player);

   /**
    * Takes a live Player rather than a UUID. The implementation throws IllegalArgumentException on
    * null instead of ignoring it.
    */
   void setPvpEnabledDirect(Player player, boolean enabled);

   void setPvpDropsEnabledDirect(Player player, boolean enabled);

   boolean isInCombat(UUID player);

   long getPostCombatCooldownRemaining(Player player);

   int getKills(UUID player);

   int getDeaths(UUID player);

   int getAssists(UUID player);

   int getCurrentKillStreak(UUID player);

   Map<UUID, Integer> getKillsByVictim(UUID player);

   Map<UUID, Integer> getDeathsByKiller(UUID player);

   UUID resolvePlayer(String nameOrUuid);

   String getKnownPlayerName(UUID player);

   ClanInfo getClan(UUID player);

   Collection<ClanInfo> getClans();

   boolean areRivals(UUID player, UUID other);

   List<BountyInfo> getBounties(UUID target);

   /**
    * The shown implementation returns an empty list when bounty access could not be set up.
    */
   List<BountyTargetSummary> getBountyLeaderboard(int limit);
}
