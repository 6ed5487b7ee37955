// Part of the Minecraft server stand-in: finds and disables loaded plugins.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);

    /**
     * Runs the plugin's onDisable, also when called from inside its onEnable.
     */
    void disablePlugin(Plugin plugin);
}
