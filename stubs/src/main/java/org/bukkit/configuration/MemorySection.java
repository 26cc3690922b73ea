// Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection: a section of values under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** A root section. */
    protected MemorySection() {
        // Bukkit's root constructor throws IllegalStateException unless the section is a
        // Configuration; there is no such check here.
        this.root = null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root();
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    private MemorySection root() { return root == null ? this : root; }

    /** The defaults of the root configuration, if any. */
    protected ConfigurationSection rootDefaults() { return root == null ? null : root.rootDefaults(); }

    /** True when values of the defaults show as values of this configuration. */
    protected boolean copyDefaults() { return root != null && root.copyDefaults(); }

    private ConfigurationSection defaultSection() {
        ConfigurationSection defaults = root().rootDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    private Object defaultValue(String path) {
        ConfigurationSection defaults = root().rootDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = copyDefaults() ? defaultSection() : null;
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String sub : s.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) { return copyDefaults() ? contains(path) : get(path, null) != null; }

    @Override
    public Object get(String path) { return get(path, defaultValue(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.' here; Bukkit reads it from the root's options, where it is
        // '.' by default.
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        return value instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(this, key);
                map.put(key, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
            return;
        }
        // Here a Map value becomes a section; Bukkit's set stores the Map itself, and only
        // createSection with a map, or YAML loading, turns maps into sections.
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) fill(createSection(path), m);
        else map.put(path, value);
    }

    /** Copies a map (e.g. one read by SnakeYAML) into a section, nested maps becoming sections. */
    protected static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
    }

    @Override
    public void addDefault(String path, Object value) { root().addDefault(fullPath.isEmpty() ? path : fullPath + "." + path, value); }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            Object p = get(path.substring(0, dot), null);
            if (!(p instanceof MemorySection)) p = createSection(path.substring(0, dot));
            parent = (MemorySection) p;
        }
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    @Override public String getString(String path) { return getString(path, asString(defaultValue(path))); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    private static String asString(Object v) { return v == null ? null : v.toString(); }

    @Override public int getInt(String path) { return getInt(path, defaultValue(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return getLong(path, defaultValue(path) instanceof Number n ? n.longValue() : 0L); }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, defaultValue(path) instanceof Boolean b && b); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Here any Number counts, including BigInteger from large YAML integers; Bukkit keeps
            // only strings and primitive wrappers.
            for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** Plain nested maps of this section, for writing out. */
    protected Map<String, Object> toMaps(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : withDefaults ? getKeys(false) : map.keySet()) {
            Object v = withDefaults ? get(key) : map.get(key);
            out.put(key, v instanceof MemorySection s ? s.toMaps(withDefaults) : v);
        }
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
