// Stand-in server (not an API type): the plugin manager; registers @EventHandler methods and calls them
// by priority, honouring ignoreCancelled.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;

    StandInPluginManager(StandInServer server) { this.server = server; }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException, with the
        // same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.log("SEVERE", plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"", null);
                continue;
            }
            HandlerList.register(new RegisteredListener(listener, m, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** Calls the matching listener methods of enabled plugins, by priority. */
    void callEvent(Event event) {
        // Nothing checks the calling thread, while Bukkit throws IllegalStateException when an
        // asynchronous event is fired from the main thread or a synchronous one from another
        // thread.
        List<RegisteredListener> listeners = new ArrayList<>();
        for (RegisteredListener r : HandlerList.getRegisteredListeners()) {
            if (r.getEventType().isInstance(event) && r.getPlugin().isEnabled()) listeners.add(r);
        }
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
        for (RegisteredListener r : listeners) {
            try {
                r.callEvent(event);
            } catch (InvocationTargetException e) {
                server.log("SEVERE", "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), e.getCause());
            } catch (Throwable t) {
                server.log("SEVERE", "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        Plugin plugin = server.plugin();
        return plugin != null && plugin.getName().equalsIgnoreCase(name) ? plugin : null;
    }

    @Override
    public Plugin[] getPlugins() { return server.plugin() == null ? new Plugin[0] : new Plugin[] {server.plugin()}; }
}
