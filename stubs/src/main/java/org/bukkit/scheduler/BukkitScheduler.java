// Part of the Minecraft server stand-in: runs tasks on the main server thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    /**
     * Delay and period are in ticks, 20 a second.
     */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
