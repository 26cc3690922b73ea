package me.evrilor.opvp.api;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** Immutable snapshot of an active bounty. */
public final class BountyInfo {
  private final UUID setterId;
  private final UUID targetId;
  private final String setterName;
  private final String targetName;
  private final long createdAt;
  private final ItemStack reward;

  /**
   * The reward is cloned so later changes to the caller's stack don't reach this snapshot; the
   * other values are stored as given.
   */
  public BountyInfo(UUID setterId, UUID targetId, String setterName, String targetName,
      long createdAt, ItemStack reward) {
    this.setterId = setterId;
    this.targetId = targetId;
    this.setterName = setterName;
    this.targetName = targetName;
    this.createdAt = createdAt;
    this.reward = reward == null ? null : reward.clone();
  }

  public UUID getSetterId() {
    return setterId;
  }

  public UUID getTargetId() {
    return targetId;
  }

  public String getSetterName() {
    return setterName;
  }

  public String getTargetName() {
    return targetName;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  /**
   * Returns a fresh clone on every call, so changing it leaves the stored reward untouched.
   */
  public ItemStack getReward() {
    return reward == null ? null : reward.clone();
  }
}
