// Stand-in for the Bukkit configuration API, written for this project.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.comments.CommentLine;

/**
 * An ordered tree of values addressed by dotted paths such as {@code a.b.c}. Nested mappings are
 * held as sections; values keep the types they were set or loaded with. A key may carry the YAML
 * comment lines above it and the inline comment after its value.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<CommentLine>> comments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();

    protected ConfigurationSection() {
    }

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((child, childValue) -> result.put(key + "." + child, childValue));
            }
        });
        return result;
    }

    public boolean contains(String path) {
        // Unlike Bukkit, this stub has no default section, so an absent path gives false here even
        // where Bukkit would find the value among the defaults.
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection child)) return def;
            section = child;
        }
        Object value = section.values.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    /**
     * Creates missing parent sections. A null value removes the path and its comments; a mapping
     * or section is stored as a new section holding a copy of its entries, without comments.
     */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            if (section.values.get(keys[i]) instanceof ConfigurationSection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = section.createSection(keys[i]);
            }
        }
        String key = keys[keys.length - 1];
        if (value == null) {
            section.values.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof ConfigurationSection source) {
            Map<String, Object> entries = source.getValues(false);
            ConfigurationSection copy = section.createSection(key);
            entries.forEach(copy::set);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection copy = section.createSection(key);
            map.forEach((childKey, childValue) -> copy.set(String.valueOf(childKey), childValue));
        } else {
            section.values.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection();
        values.put(path, section);
        return section;
    }

    public List<CommentLine> getComments(String path) {
        return commentsOf(path, false).getOrDefault(path.substring(path.lastIndexOf('.') + 1), List.of());
    }

    public void setComments(String path, List<CommentLine> lines) {
        // Bukkit ignores comments set on a path that holds no value and turns null into an empty
        // list; here the lines are kept for an absent key under an existing parent, and null is
        // stored as is, so getComments can then give null.
        commentsOf(path, false).put(path.substring(path.lastIndexOf('.') + 1), lines);
    }

    public List<CommentLine> getInlineComments(String path) {
        return commentsOf(path, true).getOrDefault(path.substring(path.lastIndexOf('.') + 1), List.of());
    }

    public void setInlineComments(String path, List<CommentLine> lines) {
        // Like setComments, this keeps lines for an absent key and stores null unchanged, unlike
        // Bukkit.
        commentsOf(path, true).put(path.substring(path.lastIndexOf('.') + 1), lines);
    }

    /** The comments of the path's parent section; a detached map when that section is absent. */
    private Map<String, List<CommentLine>> commentsOf(String path, boolean inline) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (section == null) return new HashMap<>();
        return inline ? section.inlineComments : section.comments;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Scalars are given as text; sections, lists and absent paths give the default. */
    public String getString(String path) {
        return getString(path, null);
    }

    /**
     * Bukkit gives toString() of any non-null value, lists and sections included; this stub gives
     * the default for sections, lists and mappings.
     */
    public String getString(String path, String def) {
        Object value = get(path);
        if (value == null || value instanceof ConfigurationSection || value instanceof List<?>
                || value instanceof Map<?, ?>) {
            return def;
        }
        return String.valueOf(value);
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List<?>;
    }

    /** Scalar entries are given as text; other entries are skipped. Absent gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object entry : getList(path, List.of())) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                    || entry instanceof Character) {
                result.add(String.valueOf(entry));
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object entry : getList(path, List.of())) {
            if (entry instanceof Map<?, ?> map) result.add(map);
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
