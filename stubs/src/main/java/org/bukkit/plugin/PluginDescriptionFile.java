// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: the plugin.yml fields opvp and the server read.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.map = (Map<String, Object>) loaded;
        // Bukkit throws InvalidDescriptionException and also checks the name's characters; this
        // stub throws IllegalArgumentException and checks only that the fields are present.
        if (getName() == null || getMain() == null || getVersion() == null) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
    }

    /**
     * Bukkit gives the name with spaces turned into underscores; here it is returned as written.
     */
    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = map.get("commands");
        if (!(c instanceof Map)) return Collections.emptyMap();
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        ((Map<Object, Object>) c).forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return out;
    }

    /** Permission name -> its plugin.yml entry (default: true/false/op/not op). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissionEntries() {
        Object p = map.get("permissions");
        if (!(p instanceof Map)) return Collections.emptyMap();
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        ((Map<Object, Object>) p).forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return out;
    }

    private String str(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }
}
