/*
 * Answers feature-switch and language questions for code that only has an untyped owner object. It
 * calls getConfig, getBoolean, getString and sendMessage by reflection. Before install receives an
 * owner, or when any reflective call fails, the switches report their fallback true, the language
 * is English, and messages are dropped.
 */
package me.evrilor.opvp;

/** Runtime switches shared by command wrappers and listeners. */
public final class FeatureSwitches {
    /**
     * Held as Object and read only through reflection. Being volatile means a write from install
     * becomes visible to later reads on any thread.
     */
    private static volatile Object plugin;

    private FeatureSwitches() {
    }

    public static void install(Object owner) {
        // A null argument is ignored, so it cannot clear an owner already set.
        if (owner != null) plugin = owner;
    }

    public static boolean clansEnabled() {
        return getBoolean("commands.EnableClans", true);
    }

    public static boolean rivalsEnabled() {
        return getBoolean("commands.EnableRivals", true);
    }

    public static void sendClansDisabled(Object player) {
        send(player, polish()
                ? "§c[SERVER]: 🛡 Klany są wyłączone przez administratora serwera."
                : "§c[SERVER]: 🛡 Clans are disabled by the server administrator.");
    }

    public static void sendRivalsDisabled(Object player) {
        send(player, polish()
                ? "§c[SERVER]: 💢 Rywalizacje są wyłączone przez administratora serwera."
                : "§c[SERVER]: 💢 Rivalries are disabled by the server administrator.");
    }

    /**
     * Reads the "language" config key, defaulting to "en", rather than a language object.
     */
    private static boolean polish() {
        Object p = plugin;
        if (p == null) return false;
        try {
            Object config = p.getClass().getMethod("getConfig").invoke(p);
            Object code = config.getClass().getMethod("getString", String.class, String.class)
                    .invoke(config, "language", "en");
            return code != null && "pl".equalsIgnoreCase(String.valueOf(code));
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }

    private static boolean getBoolean(String path, boolean fallback) {
        Object p = plugin;
        if (p == null) return fallback;
        try {
            Object config = p.getClass().getMethod("getConfig").invoke(p);
            Object value = config.getClass().getMethod("getBoolean", String.class, boolean.class)
                    .invoke(config, path, fallback);
            // A non-Boolean result, such as a null from the call, falls back.
            return value instanceof Boolean ? (Boolean) value : fallback;
        } catch (ReflectiveOperationException ex) {
            return fallback;
        }
    }

    private static void send(Object player, String message) {
        if (player == null) return;
        try {
            // An exception thrown inside sendMessage arrives wrapped in InvocationTargetException,
            // a ReflectiveOperationException, so it is swallowed too.
            player.getClass().getMethod("sendMessage", String.class).invoke(player, message);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
