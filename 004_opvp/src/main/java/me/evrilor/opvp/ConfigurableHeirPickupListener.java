/*
 * Wraps HeirPickupListener so that heir ownership rules apply only while HeirsFeature reports
 * heirs enabled for the manager. When enabled, spawn and pickup events go straight to the
 * delegate. When disabled, each item seen here has its owner cleared and is removed by reflection
 * from the delegate's private deathDrops map.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

public final class ConfigurableHeirPickupListener implements Listener {
    private final HeirManager manager;
    private final HeirPickupListener delegate;

    public ConfigurableHeirPickupListener(HeirManager manager) {
        this.manager = manager;
        this.delegate = new HeirPickupListener(manager);
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, so any owner set earlier is stripped
     * when heirs are off.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!HeirsFeature.enabled(manager)) {
            Item entity = event.getEntity();
            if (entity != null) {
                entity.setOwner(null);
                forget(entity);
            }
            return;
        }
        delegate.onItemSpawn(event);
    }

    /**
     * With ignoreCancelled false, this still sees pickups that an earlier handler cancelled, so it
     * can allow them again.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPickup(EntityPickupItemEvent event) {
        // Heirs disabled must not keep blocking pickup of older heir-owned drops.
        if (!HeirsFeature.enabled(manager)) {
            Item item = event.getItem();
            if (item != null) {
                // Un-cancels only items that had an owner, so unrelated cancellations stay in
                // force.
                if (item.getOwner() != null) {
                    event.setCancelled(false);
                }
                item.setOwner(null);
                forget(item);
            }
            return;
        }
        delegate.onPickup(event);
    }

    private void forget(Item item) {
        try {
            // Looks the field up by name on every call; if it is missing or unreadable, the
            // exception is swallowed and nothing is removed.
            Field field = HeirPickupListener.class.getDeclaredField("deathDrops");
            field.setAccessible(true);
            Object map = field.get(delegate);
            if (map instanceof Map<?, ?> deathDrops) {
                deathDrops.remove(item);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
