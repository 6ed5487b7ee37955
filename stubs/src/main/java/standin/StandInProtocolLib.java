// Part of the Minecraft server stand-in: ProtocolLib's plug-in part, which on a real server
// injects into Minecraft's network code. Here it is the ProtocolManager that it hands to
// ProtocolLibrary: it keeps packet listeners, and the console's "packet" lines are fed to them.
// The members that nothing calls throw UnsupportedOperationException.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.AsynchronousManager;
import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInProtocolLib extends ProtocolLibrary implements Plugin, ProtocolManager {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "ProtocolLib";
    }

    /**
     * ProtocolLibrary holds one manager for the whole JVM, so only the first server's is handed in.
     */
    @Override
    public void onEnable() {
        if (getProtocolManager() == null) init(this, null, this, null, getErrorReporter());
    }

    /**
     * Does nothing, so the manager and any listeners on it outlive the server; ProtocolLib's own
     * disable closes its manager.
     */
    @Override
    public void onDisable() {
    }

    /**
     * Hands a client packet of the given type to every listener whose receiving whitelist holds it.
     */
    static void receive(Player player, PacketType type) {
        for (PacketListener listener : ((StandInProtocolLib) getProtocolManager()).listeners) {
            if (!listener.getReceivingWhitelist().getTypes().contains(type)) continue;
            // Listeners run synchronously on the thread that calls receive, whereas ProtocolLib
            // fires them from the server's network threads as packets arrive.
            listener.onPacketReceiving(new PacketEvent(player) {
                @Override
                public Player getPlayer() {
                    return player;
                }
            });
        }
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ImmutableSet<PacketListener> getPacketListeners() {
        return ImmutableSet.copyOf(listeners);
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not part of the server stand-in");
    }

    @Override public int getProtocolVersion(Player player) { throw unsupported(); }
    @Override public void sendServerPacket(Player player, PacketContainer packet) { throw unsupported(); }
    @Override public void sendServerPacket(Player player, PacketContainer packet, boolean filters) { throw unsupported(); }
    @Override public void sendServerPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) { throw unsupported(); }
    @Override public void sendWirePacket(Player player, int id, byte[] bytes) { throw unsupported(); }
    @Override public void sendWirePacket(Player player, WirePacket packet) { throw unsupported(); }
    @Override public void receiveClientPacket(Player player, PacketContainer packet) { throw unsupported(); }
    @Override public void receiveClientPacket(Player player, PacketContainer packet, boolean filters) { throw unsupported(); }
    @Override public void receiveClientPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) { throw unsupported(); }
    @Override public void broadcastServerPacket(PacketContainer packet) { throw unsupported(); }
    @Override public void broadcastServerPacket(PacketContainer packet, Entity entity, boolean includeTracker) { throw unsupported(); }
    @Override public void broadcastServerPacket(PacketContainer packet, Location origin, int maxObserverDistance) { throw unsupported(); }
    @Override public void broadcastServerPacket(PacketContainer packet, Collection<? extends Player> targetPlayers) { throw unsupported(); }
    /**
     * Throws here, whereas ProtocolLib removes every listener registered by that plugin.
     */
    @Override public void removePacketListeners(Plugin plugin) { throw unsupported(); }
    @Override public PacketContainer createPacket(PacketType type) { throw unsupported(); }
    @Override public PacketContainer createPacket(PacketType type, boolean forceDefaults) { throw unsupported(); }
    @Override public PacketConstructor createPacketConstructor(PacketType type, Object... arguments) { throw unsupported(); }
    @Override public void updateEntity(Entity entity, List<Player> observers) { throw unsupported(); }
    @Override public Entity getEntityFromID(World container, int id) { throw unsupported(); }
    @Override public List<Player> getEntityTrackers(Entity entity) { throw unsupported(); }
    @Override public Set<PacketType> getSendingFilterTypes() { throw unsupported(); }
    @Override public Set<PacketType> getReceivingFilterTypes() { throw unsupported(); }
    @Override public MinecraftVersion getMinecraftVersion() { throw unsupported(); }
    /**
     * Throws here, whereas ProtocolLib reports whether its manager has been closed.
     */
    @Override public boolean isClosed() { throw unsupported(); }
    @Override public AsynchronousManager getAsynchronousManager() { throw unsupported(); }
    @Override public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) { throw unsupported(); }
}
