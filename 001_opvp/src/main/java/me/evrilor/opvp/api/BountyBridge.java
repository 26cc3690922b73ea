/*
 * Reads bounty data out of a BountyManager object through reflection, giving the API read-only
 * snapshots without compile-time access to that class. create unwraps the given listener through
 * delegate fields until it reaches the manager. The constructor then looks up every needed field
 * and method once; if any lookup fails, create returns null. Readers lock the manager object, copy
 * each raw bounty into a BountyInfo, and turn any reflection or cast failure into an empty result.
 */
package me.evrilor.opvp.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

final class BountyBridge {
  private final Object manager;
  private final Field byTarget;
  private final Field setter;
  private final Field target;
  private final Field setterName;
  private final Field targetName;
  private final Field createdAt;
  private final Field reward;
  private final Method describe;
  private final Method enabled;

  private BountyBridge(Object manager) throws Exception {
    this.manager = manager;
    Class<?> managerType = manager.getClass();
    this.byTarget = field(managerType, "byTarget");
    this.enabled = method(managerType, "enabled");
    // Loaded without initializing, through the manager's own class loader so the nested class
    // resolves as the manager's does.
    Class<?> bountyType = Class.forName("me.evrilor.opvp.BountyManager$Bounty", false, managerType.getClassLoader());
    this.setter = field(bountyType, "setter");
    this.target = field(bountyType, "target");
    this.setterName = field(bountyType, "setterName");
    this.targetName = field(bountyType, "targetName");
    this.createdAt = field(bountyType, "createdAt");
    this.reward = field(bountyType, "reward");
    this.describe = method(managerType, "describe", ItemStack.class);
  }

  /**
   * Null is returned when no manager is found or any lookup fails, so callers must treat the
   * bridge as optional.
   */
  static BountyBridge create(Object bountyListener) {
    if (bountyListener == null) {
      return null;
    }
    Object manager = findManager(bountyListener, 0);
    if (manager == null) {
      return null;
    }
    try {
      return new BountyBridge(manager);
    } catch (Throwable ignored) {
      return null;
    }
  }

  boolean isEnabled() {
    try {
      return ((Boolean) enabled.invoke(manager)).booleanValue();
    } catch (Throwable ignored) {
      // If the call fails, the system is reported as enabled.
      return true;
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  List<BountyInfo> getBounties(UUID targetId) {
    if (targetId == null) {
      return Collections.emptyList();
    }
    // Holds the manager's monitor while the map and its list are read and copied.
    synchronized (manager) {
      try {
        Object map = byTarget.get(manager);
        // Raw casts: a map that isn't keyed this way or holds no lists throws, which yields an
        // empty list.
        List source = (List) ((Map) map).get(targetId);
        if (source == null || source.isEmpty()) {
          return Collections.emptyList();
        }
        int capacity = source.size();
        List<BountyInfo> copy = new ArrayList<BountyInfo>(capacity);
        for (Object bounty : source) {
          copy.add(info(bounty));
        }
        return Collections.unmodifiableList(copy);
      } catch (Throwable ignored) {
        return Collections.emptyList();
      }
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  List<BountyTargetSummary> leaderboard(int limit) {
    if (limit <= 0) {
      return Collections.emptyList();
    }
    List<BountyTargetSummary> summaries = new ArrayList<BountyTargetSummary>();
    synchronized (manager) {
      try {
        Object map = byTarget.get(manager);
        for (Map.Entry<UUID, List<Object>> entry : ((Map<UUID, List<Object>>) map).entrySet()) {
          List<Object> source = entry.getValue();
          if (source == null || source.isEmpty()) {
            continue;
          }
          List<BountyInfo> infos = new ArrayList<BountyInfo>(source.size());
          String name = null;
          int units = 0;
          for (Object bounty : source) {
            BountyInfo info = info(bounty);
            infos.add(info);
            // The first non-null target name among the bounties names the row; a blank or absent
            // one falls back to the UUID text.
            if (name == null) {
              name = info.getTargetName();
            }
            ItemStack stack = info.getReward();
            // Only positive stack amounts add to the unit total.
            if (stack != null && stack.getAmount() > 0) {
              units += stack.getAmount();
            }
          }
          if (name == null || name.trim().isEmpty()) {
            name = entry.getKey().toString();
          }
          summaries.add(new BountyTargetSummary(entry.getKey(), name, infos.size(), units, infos));
        }
      } catch (Throwable ignored) {
        return Collections.emptyList();
      }
    }
    // Sorted outside the lock: most active bounties first, then most reward units, then name
    // ignoring case. Example: two targets with 3 bounties each and 20 vs 10 units put the 20-unit
    // one first.
    Collections.sort(summaries, new Comparator<BountyTargetSummary>() {
      @Override
      public int compare(BountyTargetSummary left, BountyTargetSummary right) {
        int byCount = Integer.compare(right.getActiveBounties(), left.getActiveBounties());
        if (byCount != 0) {
          return byCount;
        }
        int byUnits = Integer.compare(right.getTotalItemUnits(), left.getTotalItemUnits());
        if (byUnits != 0) {
          return byUnits;
        }
        return left.getTargetName().compareToIgnoreCase(right.getTargetName());
      }
    });
    if (summaries.size() > limit) {
      // Copies the prefix so the result holds no view onto the full list.
      summaries = new ArrayList<BountyTargetSummary>(summaries.subList(0, limit));
    }
    return Collections.unmodifiableList(summaries);
  }

  String describeReward(BountyInfo info) {
    if (info == null) {
      return "?";
    }
    ItemStack stack = info.getReward();
    if (stack == null) {
      return "?";
    }
    try {
      // Invoked with a null receiver, so this succeeds only if describe is static; otherwise the
      // call throws and the fallback is used.
      Object description = describe.invoke(null, stack);
      if (description != null) {
        return String.valueOf(description);
      }
    } catch (Throwable ignored) {
    }
    try {
      // Fallback text such as 16x DIAMOND; if even that throws, the stack's own toString.
      return stack.getAmount() + "x " + stack.getType().name();
    } catch (Throwable ignored) {
      return String.valueOf(stack);
    }
  }

  private BountyInfo info(Object bounty) throws IllegalAccessException {
    // Field.get boxes the primitive createdAt, hence the Long cast; a field of another type throws
    // ClassCastException, which the callers catch.
    return new BountyInfo(
        (UUID) setter.get(bounty),
        (UUID) target.get(bounty),
        (String) setterName.get(bounty),
        (String) targetName.get(bounty),
        ((Long) createdAt.get(bounty)).longValue(),
        (ItemStack) reward.get(bounty));
  }

  private static Object findManager(Object source, int depth) {
    // The listener itself plus at most five delegate hops are examined.
    if (source == null || depth > 5) {
      return null;
    }
    Class<?> type = source.getClass();
    if ("me.evrilor.opvp.BountyManager".equals(type.getName())) {
      return source;
    }
    Class<?> lookup = type;
    // Walks superclasses for a declared delegate field; the first one found decides the result,
    // even if its value leads nowhere.
    while (lookup != null && lookup != Object.class) {
      try {
        Field delegate = lookup.getDeclaredField("delegate");
        delegate.setAccessible(true);
        return findManager(delegate.get(source), depth + 1);
      } catch (Throwable ignored) {
        lookup = lookup.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Both helpers see only members declared on the given class itself, not inherited ones, and make
   * them accessible.
   */
  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
    Method method = type.getDeclaredMethod(name, parameters);
    method.setAccessible(true);
    return method;
  }
}
