// Stand-in for the Bukkit API type org.bukkit.event.server.TabCompleteEvent: only the members opvp calls.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TabCompleteEvent extends Event implements Cancellable {
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * A null buffer is stored as is here, whereas Bukkit's constructor rejects a null buffer with
     * an IllegalArgumentException.
     */
    public TabCompleteEvent(String buffer, List<String> completions) {
        this.buffer = buffer;
        this.completions = new ArrayList<>(completions);
    }

    public String getBuffer() { return buffer; }
    public List<String> getCompletions() { return completions; }
    public void setCompletions(List<String> completions) {
        if (completions == null) throw new IllegalArgumentException("Completions cannot be null");
        this.completions = completions;
    }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
