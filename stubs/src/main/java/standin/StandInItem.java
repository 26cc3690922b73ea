// Stand-in server (not an API type): a dropped item entity, numbered for the typed line "pickup".
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private UUID owner;
    int number;

    StandInItem(StandInServer server, Location location, ItemStack stack) {
        super(server, UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override public String getName() { return stack.getType().name(); }
    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    @Override public UUID getOwner() { return owner; }
    @Override public void setOwner(UUID owner) { this.owner = owner; }
}
