// Part of the Minecraft server stand-in: a command that the server knows.
package org.bukkit.command;

public abstract class Command {
}
