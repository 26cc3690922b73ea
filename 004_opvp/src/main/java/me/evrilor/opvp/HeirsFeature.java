package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to the heirs feature flag and the plugin language.
 */
public final class HeirsFeature {
    private HeirsFeature() {
    }

    /** Defaults to true when the plugin or its config cannot be reached. */
    public static boolean enabled(HeirManager manager) {
        Object plugin = plugin(manager);
        if (plugin == null) return true;
        try {
            Object config = plugin.getClass().getMethod("getConfig").invoke(plugin);
            Method getter = config.getClass().getMethod("getBoolean", String.class, boolean.class);
            return Boolean.TRUE.equals(getter.invoke(config, "commands.HeirsEnabled", true));
        } catch (ReflectiveOperationException ignored) {
            return true;
        }
    }

    public static boolean polish(HeirManager manager) {
        Object plugin = plugin(manager);
        if (plugin == null) return false;
        try {
            Object language = plugin.getClass().getMethod("getLanguage").invoke(plugin);
            return "pl".equalsIgnoreCase(String.valueOf(language.getClass().getMethod("getCode").invoke(language)));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /** Reads the manager's plugin field reflectively; null if it cannot be read. */
    private static Object plugin(HeirManager manager) {
        if (manager == null) return null;
        try {
            Field field = manager.getClass().getDeclaredField("plugin");
            field.setAccessible(true);
            return field.get(manager);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
