// Stand-in for the Paper API, written for this project.
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says about a plugin. */
public record PluginMeta(String name, String version, String mainClass) {
    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMainClass() { return mainClass; }
}
