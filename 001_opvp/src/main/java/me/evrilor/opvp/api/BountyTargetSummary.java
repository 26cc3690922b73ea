/*
 * Holds one player's bounty totals and the bounties behind them as a read-only value that is fixed
 * once the constructor returns.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Aggregated view of all active bounties targeting one player.
 */
public final class BountyTargetSummary {
   private final UUID targetId;
   private final String targetName;
   private final int activeBounties;
   private final int totalItemUnits;
   private final List<BountyInfo> bounties;

   public BountyTargetSummary(UUID targetId, String targetName, int activeBounties, int totalItemUnits, List<BountyInfo> bounties) {
      this.targetId = targetId;
      this.targetName = targetName;
      this.activeBounties = activeBounties;
      this.totalItemUnits = totalItemUnits;
      // The list is copied before it is wrapped, so later changes to the caller's list do not show
      // through getBounties. A null list throws NullPointerException here. The two counts are
      // stored as given and are not checked against the list's size.
      this.bounties = Collections.unmodifiableList(new ArrayList<>(bounties));
   }

   public UUID getTargetId() { return targetId; }
   public String getTargetName() { return targetName; }
   public int getActiveBounties() { return activeBounties; }
   public int getTotalItemUnits() { return totalItemUnits; }
   public List<BountyInfo> getBounties() { return bounties; }
}
