// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack: only the members opvp calls.
package org.bukkit.inventory;

public class ItemStack {
}
