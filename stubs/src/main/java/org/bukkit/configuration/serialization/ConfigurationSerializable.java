// Stand-in for the Bukkit configuration API, written for this project.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A value that a configuration writes as a mapping. Implementations also declare
 * {@code public static T deserialize(Map<String, Object>)}, which loading calls to turn the
 * mapping back into the value.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
