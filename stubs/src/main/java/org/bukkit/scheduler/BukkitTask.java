// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin plugin;
    final Runnable task;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable task, long due, long period) {
        this.plugin = plugin;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
