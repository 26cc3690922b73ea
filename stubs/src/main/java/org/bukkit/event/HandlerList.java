// Stand-in for the Bukkit API type org.bukkit.event.HandlerList: only the members opvp calls.
package org.bukkit.event;

public class HandlerList {
}
