// Stand-in for the Bukkit configuration API, written for this project.
package org.bukkit.configuration;

/** Thrown when a configuration source is not valid YAML or its top level is not a mapping. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
