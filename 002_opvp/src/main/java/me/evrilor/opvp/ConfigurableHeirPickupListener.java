/*
 * Wraps HeirPickupListener and forwards item-spawn and pickup events to it only while
 * HeirsFeature.enabled(manager) returns true. Otherwise it clears the item's owner tag and removes
 * the item from the delegate's private deathDrops map through reflection. Both handlers run at
 * HIGHEST priority.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.Map;

import me.evrilor.opvp.classic.ClassicCompat;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;

public final class ConfigurableHeirPickupListener implements Listener {

    public final HeirManager manager;
    public final HeirPickupListener delegate;

    public ConfigurableHeirPickupListener(HeirManager manager) {
        this.manager = manager;
        this.delegate = new HeirPickupListener(manager);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!HeirsFeature.enabled(manager)) {
            Item item = event.getEntity();
            if (item != null) {
                ClassicCompat.setItemOwner(item, null);
                forget(item);
            }
            return;
        }
        delegate.onItemSpawn(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPickup(PlayerPickupItemEvent event) {
        if (!HeirsFeature.enabled(manager)) {
            Item item = event.getItem();
            if (item != null) {
                if (ClassicCompat.getItemOwner(item) != null) {
                    // This handler also runs for cancelled events, so it undoes cancellations by
                    // lower-priority handlers, such as the owner-only pickup check in
                    // CombatListener.
                    event.setCancelled(false);
                }
                ClassicCompat.setItemOwner(item, null);
                forget(item);
            }
            return;
        }
        delegate.onPickup(event);
    }

    public void forget(Item item) {
        try {
            // If the field is missing or is not a Map, the lookup silently does nothing.
            Field f = HeirPickupListener.class.getDeclaredField("deathDrops");
            f.setAccessible(true);
            Object value = f.get(delegate);
            if (value instanceof Map) ((Map<?, ?>) value).remove(item);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
