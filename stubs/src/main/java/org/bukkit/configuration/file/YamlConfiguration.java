// Stand-in for the Bukkit configuration API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML through snakeyaml. A value implementing
 * {@link ConfigurationSerializable} is written as a mapping whose first key {@code ==} names its
 * class, and is turned back through that class's static {@code deserialize(Map)} on load.
 * The comments above each key (a header comment counts as the first key's) and after each scalar
 * value are kept from load to save; other comments are not.
 */
public class YamlConfiguration extends ConfigurationSection {
    private static final String TYPE_KEY = "==";

    public YamlConfiguration() {
    }

    /** Never throws: an unreadable or invalid source is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE,
                    "Cannot load configuration from reader", exception);
        }
        return configuration;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the whole source and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter contents = new StringWriter();
        try (reader) {
            reader.transferTo(contents);
        }
        loadFromString(contents.toString());
    }

    /** Replaces every value with those parsed from the text; on an error the values are kept. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node document = null;
        try {
            document = yaml(true).compose(new StringReader(contents));
        } catch (YAMLException exception) {
            // Reading comments fails on a few valid documents, such as a comment after an anchor;
            // those, and documents that are not a mapping, are parsed again below without comments.
        }
        Object root;
        try {
            root = document != null && Tag.MAP.equals(document.getTag()) ? new ValueConstructor().construct(document)
                    : yaml(false).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (root != null && !(root instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a mapping");
        }
        getKeys(false).forEach(key -> set(key, null));
        if (root != null) {
            ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), fromYaml(value)));
            if (document instanceof MappingNode mapping) loadComments(mapping, "");
        }
    }

    /** Builds the values of an already composed document, so its text is parsed only once. */
    private static final class ValueConstructor extends SafeConstructor {
        private ValueConstructor() {
            super(loaderOptions(true));
        }

        private Object construct(Node document) {
            return constructDocument(document);
        }
    }

    private void loadComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key) || !contains(prefix + key.getValue())) continue;
            String path = prefix + key.getValue();
            setComments(path, key.getBlockComments());
            if (tuple.getValueNode() instanceof ScalarNode value) {
                setInlineComments(path, value.getInLineComments());
            }
            if (tuple.getValueNode() instanceof MappingNode child && isConfigurationSection(path)) {
                loadComments(child, path + ".");
            }
        }
    }

    /** Block style, two-space indent, keys in insertion order; an empty configuration gives "". */
    public String saveToString() {
        Map<String, Object> root = plain(this);
        if (root.isEmpty()) return "";
        Yaml yaml = yaml(true);
        MappingNode node = (MappingNode) yaml.represent(root);
        saveComments(node, "");
        StringWriter contents = new StringWriter();
        yaml.serialize(node, contents);
        return contents.toString();
    }

    private void saveComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
            tuple.getKeyNode().setBlockComments(getComments(path));
            if (tuple.getValueNode() instanceof ScalarNode value) {
                value.setInLineComments(getInlineComments(path));
            }
            if (tuple.getValueNode() instanceof MappingNode child && isConfigurationSection(path)) {
                saveComments(child, path + ".");
            }
        }
    }

    private static LoaderOptions loaderOptions(boolean comments) {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setProcessComments(comments);
        return loaderOptions;
    }

    private static Yaml yaml(boolean comments) {
        LoaderOptions loaderOptions = loaderOptions(comments);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        dumperOptions.setProcessComments(comments);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions,
                loaderOptions);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> result.put(key, toYaml(value)));
        return result;
    }

    private static Object toYaml(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date) {
            return value;
        }
        if (value instanceof ConfigurationSection section) return plain(section);
        if (value instanceof ConfigurationSerializable serializable) {
            Map<Object, Object> result = new LinkedHashMap<>();
            result.put(TYPE_KEY, value.getClass().getName());
            serializable.serialize().forEach((key, child) -> result.put(key, toYaml(child)));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(key, toYaml(child)));
            return result;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> result = new ArrayList<>();
            collection.forEach(child -> result.add(toYaml(child)));
            return result;
        }
        return String.valueOf(value);
    }

    /** Lists and mappings are copied; a mapping with a class name under "==" is deserialized. */
    private static Object fromYaml(Object value) {
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(child -> result.add(fromYaml(child)));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(key, fromYaml(child)));
            Object deserialized = result.get(TYPE_KEY) instanceof String type ? deserialize(type, result) : null;
            return deserialized != null ? deserialized : result;
        }
        return value;
    }

    /** Gives null when the class is missing, not serializable or fails, so the raw mapping stays. */
    private static Object deserialize(String type, Map<Object, Object> raw) {
        Map<String, Object> entries = new LinkedHashMap<>();
        raw.forEach((key, value) -> {
            if (!TYPE_KEY.equals(key)) entries.put(String.valueOf(key), value);
        });
        try {
            Class<?> target = findClass(type);
            if (!ConfigurationSerializable.class.isAssignableFrom(target)) return null;
            Method method = target.getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers())) return null;
            return method.invoke(null, entries);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).warning(
                    "Cannot deserialize " + type + "; keeping the raw mapping: " + exception);
            return null;
        }
    }

    private static Class<?> findClass(String type) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(type, true, context);
            } catch (ClassNotFoundException ignored) {
                // Falls through to the loader of this stand-in.
            }
        }
        return Class.forName(type, true, YamlConfiguration.class.getClassLoader());
    }
}
