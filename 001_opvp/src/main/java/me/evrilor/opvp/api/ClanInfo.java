/*
 * Captures a clan's name, owner, members, PvP flags and cooldowns as a value that does not change
 * after construction, so callers can read it without touching live clan state.
 */
package me.evrilor.opvp.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable snapshot of a clan's public identity and PvP settings.
 */
public final class ClanInfo {
   private final String name;
   private final UUID owner;
   private final Set<UUID> members;
   private final boolean pvpAutonomy;
   private final boolean pvpEnabled;
   private final boolean pvpDropsEnabled;
   private final long pvpCooldown;
   private final long pvpDropsCooldown;

   public ClanInfo(String name, UUID owner, Set<UUID> members, boolean pvpAutonomy, boolean pvpEnabled, boolean pvpDropsEnabled, long pvpCooldown, long pvpDropsCooldown) {
      this.name = name;
      this.owner = owner;
      // The LinkedHashSet copy keeps the caller's iteration order and cuts the link to the source
      // set, so later changes to the clan's members are not seen. A null set throws
      // NullPointerException.
      this.members = Collections.unmodifiableSet(new LinkedHashSet<>(members));
      this.pvpAutonomy = pvpAutonomy;
      this.pvpEnabled = pvpEnabled;
      this.pvpDropsEnabled = pvpDropsEnabled;
      this.pvpCooldown = pvpCooldown;
      this.pvpDropsCooldown = pvpDropsCooldown;
   }

   public String getName() { return name; }
   public UUID getOwner() { return owner; }
   /** Immutable snapshot; includes the owner when present in the underlying set. */
   public Set<UUID> getMembers() { return members; }
   public boolean isPvpAutonomy() { return pvpAutonomy; }
   public boolean isPvpEnabled() { return pvpEnabled; }
   public boolean isPvpDropsEnabled() { return pvpDropsEnabled; }
   public long getPvpCooldown() { return pvpCooldown; }
   public long getPvpDropsCooldown() { return pvpDropsCooldown; }
}
