/*
 * Answers feature toggles and the language choice from the plugin's configuration, reading it
 * fresh on every call through reflection on a stored plugin object. install sets that object.
 * Until it does, or when a reflective step fails, each query falls back to a default: switches
 * return their given default, polish returns false, and send does nothing.
 */
package me.evrilor.opvp;

public final class FeatureSwitches {
    public static volatile Object plugin;
    /**
     * A null argument is ignored, so an already installed plugin stays in place.
     */
    public static void install(Object javaPlugin) { if (javaPlugin != null) plugin = javaPlugin; }
    /**
     * Both switches default to true when the key is absent or no plugin has been installed yet.
     */
    public static boolean clansEnabled() { return getBoolean("commands.EnableClans", true); }
    public static boolean rivalsEnabled() { return getBoolean("commands.EnableRivals", true); }

    public static void sendClansDisabled(Object sender) { send(sender, polish() ? "\u00A7c[SERVER]: Klany s\u0105 wy\u0142\u0105czone przez administratora serwera." : "\u00A7c[SERVER]: Clans are disabled by the server administrator."); }
    public static void sendRivalsDisabled(Object sender) { send(sender, polish() ? "\u00A7c[SERVER]: Rywalizacje s\u0105 wy\u0142\u0105czone przez administratora serwera." : "\u00A7c[SERVER]: Rivalries are disabled by the server administrator."); }

    // Config is read reflectively so this class carries no direct plugin dependency
    public static boolean polish() {
        Object javaPlugin = plugin;
        if (javaPlugin == null) return false;
        try {
            Object config = javaPlugin.getClass().getMethod("getConfig").invoke(javaPlugin);
            Object language = config.getClass().getMethod("getString", String.class, String.class).invoke(config, "language", "en");
            // Any letter case of pl counts, so "PL" selects Polish; every other value, including
            // the default en, selects English.
            return language != null && "pl".equalsIgnoreCase(String.valueOf(language));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static boolean getBoolean(String path, boolean def) {
        Object javaPlugin = plugin;
        if (javaPlugin == null) return def;
        try {
            Object config = javaPlugin.getClass().getMethod("getConfig").invoke(javaPlugin);
            Object value = config.getClass().getMethod("getBoolean", String.class, boolean.class).invoke(config, path, Boolean.valueOf(def));
            // A non-Boolean result falls back to the default rather than being coerced.
            return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
        } catch (ReflectiveOperationException ignored) {
            return def;
        }
    }

    public static void send(Object target, String message) {
        if (target == null) return;
        try { target.getClass().getMethod("sendMessage", String.class).invoke(target, message); }
        catch (ReflectiveOperationException ignored) {}
    }
}
