// Part of the Minecraft server stand-in: runs and completes a plugin's command.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
