// Part of the Minecraft server stand-in: named by ProtocolManager's signatures only.
package org.bukkit;

public class Location {
}
