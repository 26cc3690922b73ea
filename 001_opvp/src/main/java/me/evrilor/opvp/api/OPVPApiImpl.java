/*
 * Answers API calls by forwarding to the plugin's data manager, combat listener, kill registry,
 * clan manager, rival access and kill-streak manager, plus the assist tracker and bounty bridge it
 * is given. Clan and map results are copied into read-only values, so callers never hold live
 * plugin state. Most UUID queries return false, zero or null for a null argument instead of
 * throwing.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.KillStreakManager;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.RivalAccess;

import org.bukkit.entity.Player;

final class OPVPApiImpl implements OPVPApi {
   private final OpvpPlugin plugin;
   private final AssistTracker assists;
   /**
    * May be null when the bridge could not be created. The two bounty methods then return an empty
    * list instead of failing.
    */
   private final BountyBridge bounties;

   OPVPApiImpl(OpvpPlugin plugin, AssistTracker assists, BountyBridge bounties) {
      this.plugin = plugin;
      this.assists = assists;
      this.bounties = bounties;
   }

   public String getApiVersion() {
      return OPVP.API_VERSION;
   }

   public String getPluginVersion() {
      return plugin.getDescription().getVersion();
   }

   public boolean isPvpEnabled(UUID player) {
      // A null UUID short-circuits to false without reaching the data manager.
      return player != null && plugin.getDataManager().isPvpEnabled(player);
   }

   public boolean isPvpDropsEnabled(UUID player) {
      return player != null && plugin.getDataManager().isPvpDropsEnabled(player);
   }

   public void setPvpEnabledDirect(Player player, boolean enabled) {
      // The setters reject null loudly, unlike the query methods, so a bad write does not pass
      // unnoticed.
      if (player == null) throw new IllegalArgumentException("player");
      plugin.getDataManager().setPvpEnabled(player, enabled);
   }

   public void setPvpDropsEnabledDirect(Player player, boolean enabled) {
      if (player == null) throw new IllegalArgumentException("player");
      plugin.getDataManager().setPvpDropsEnabled(player, enabled);
   }

   public boolean isInCombat(UUID player) {
      return player != null && plugin.getCombatListener().isInCombat(player);
   }

   public long getPostCombatCooldownRemaining(Player player) {
      // A null player gets 0, which reads as no cooldown remaining.
      if (player == null) return 0L;
      return plugin.getPostCombatCooldowns().remaining(player);
   }

   /**
    * This method and the next three pass the UUID through with no null check, so how null is
    * handled depends on the registry, the tracker and the streak manager.
    */
   public int getKills(UUID player) {
      return plugin.getKillRegistry().getTotalKills(player);
   }

   public int getDeaths(UUID player) {
      return plugin.getKillRegistry().getPvPDeaths(player);
   }

   public int getAssists(UUID player) {
      return assists.getAssists(player);
   }

   public int getCurrentKillStreak(UUID player) {
      return KillStreakManager.current(player);
   }

   public Map<UUID, Integer> getKillsByVictim(UUID player) {
      // The registry's map is copied, so the caller cannot change registry data or see later
      // updates through it.
      return immutableMap(plugin.getKillRegistry().getVictimKills(player));
   }

   public Map<UUID, Integer> getDeathsByKiller(UUID player) {
      return immutableMap(plugin.getKillRegistry().getKillerDeaths(player));
   }

   public UUID resolvePlayer(String nameOrUuid) {
      return nameOrUuid == null ? null : plugin.getKillRegistry().resolvePlayer(nameOrUuid);
   }

   public String getKnownPlayerName(UUID player) {
      return player == null ? null : plugin.getKillRegistry().getKnownName(player);
   }

   public ClanInfo getClan(UUID player) {
      if (player == null) return null;
      ClanManager.Clan clan = plugin.getClanManager().getClan(player);
      // No clan yields null, not an empty ClanInfo.
      return clan == null ? null : snapshot(clan);
   }

   public Collection<ClanInfo> getClans() {
      // Snapshots follow the manager's iteration order. The returned list is read-only and holds
      // no link to live clans.
      Collection<ClanManager.Clan> source = plugin.getClanManager().all();
      List<ClanInfo> out = new ArrayList<>(source.size());
      for (ClanManager.Clan clan : source) out.add(snapshot(clan));
      return Collections.unmodifiableList(out);
   }

   public boolean areRivals(UUID player, UUID other) {
      // Both UUIDs must be non-null before RivalAccess is consulted. Otherwise the answer is
      // false.
      return player != null && other != null && RivalAccess.isRival(player, other);
   }

   public List<BountyInfo> getBounties(UUID target) {
      return bounties == null ? Collections.emptyList() : bounties.getBounties(target);
   }

   public List<BountyTargetSummary> getBountyLeaderboard(int limit) {
      return bounties == null ? Collections.emptyList() : bounties.leaderboard(limit);
   }

   private static ClanInfo snapshot(ClanManager.Clan source) {
      // The member set is copied inside ClanInfo, so later joins or leaves do not change a
      // snapshot taken earlier.
      return new ClanInfo(source.getName(), source.getOwner(), source.getMembers(),
            source.isPvpAutonomy(), source.isPvp(), source.isPvpDrops(),
            source.getPvpCooldown(), source.getPvpDropsCooldown());
   }

   private static Map<UUID, Integer> immutableMap(Map<UUID, Integer> source) {
      // A null or empty source returns the shared empty map. Otherwise a LinkedHashMap copy keeps
      // the registry's order; for example, {A=3, B=1} comes back as read-only {A=3, B=1} in that
      // order.
      if (source == null || source.isEmpty()) return Collections.emptyMap();
      return Collections.unmodifiableMap(new LinkedHashMap<>(source));
   }
}
