// Stand-in for the Bukkit API type org.bukkit.event.EventPriority: only the members opvp calls.
package org.bukkit.event;

public enum EventPriority {
    ;
}
