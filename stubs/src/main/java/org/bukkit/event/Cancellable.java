// Part of the Minecraft server stand-in: ProtocolLib's PacketEvent implements it.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
