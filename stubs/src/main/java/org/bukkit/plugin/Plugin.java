// Part of the Minecraft server stand-in: a plugin that the server loads.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    void onEnable();

    void onDisable();
}
