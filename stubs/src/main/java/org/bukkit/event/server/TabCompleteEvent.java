// Stand-in for the Bukkit API type org.bukkit.event.server.TabCompleteEvent: only the members opvp calls.
package org.bukkit.event.server;

public class TabCompleteEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
}
