// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
// Also the host's main thread: 20 ticks a second, TPS and MSPT measured from it.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ArrayDeque<Long> tickStarts = new ArrayDeque<>();
    private final long[] tickNanos = new long[100];
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long tick;

    public void start() {
        thread.start();
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    /**
     * A null plug-in is accepted, and a disabled plug-in's task is just dropped on the next tick;
     * Bukkit throws for both when the task is scheduled.
     */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less runs the task only once here, whereas Bukkit's runTaskTimer
        // repeats a period of 0 every tick.
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs the task on the main thread and waits for it. */
    public void runAndWait(Runnable task) {
        if (Thread.currentThread() == thread || !thread.isAlive()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable error) {
                done.completeExceptionally(error);
            }
        });
        done.join();
    }

    public void shutdown() throws InterruptedException {
        running = false;
        if (Thread.currentThread() != thread)
            thread.join();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized double[] getTPS() {
        return new double[] { tps(60), tps(300), tps(900) };
    }

    public synchronized double getAverageTickTime() {
        int count = (int) Math.min(tick, tickNanos.length);
        long sum = 0;
        for (int i = 0; i < count; i++)
            sum += tickNanos[i];
        return count == 0 ? 0 : sum / 1e6 / count;
    }

    private double tps(long seconds) {
        long now = System.nanoTime();
        long from = now - seconds * 1_000_000_000L;
        long count = tickStarts.stream().filter(start -> start >= from).count();
        long span = now - Math.max(from, tickStarts.isEmpty() ? now : tickStarts.peekFirst());
        return span <= 0 ? 20 : Math.min(20, count * 1e9 / span);
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            List<BukkitTask> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                tickStarts.addLast(start);
                while (tickStarts.size() > 18000)
                    tickStarts.removeFirst();
                for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext();) {
                    BukkitTask task = it.next();
                    if (task.cancelled || task.plugin != null && !task.plugin.isEnabled()) {
                        it.remove();
                    } else if (task.due <= tick) {
                        due.add(task);
                        if (task.period > 0)
                            task.due += task.period;
                        else
                            it.remove();
                    }
                }
            }
            for (BukkitTask task : due) {
                try {
                    if (!task.cancelled)
                        task.task.run();
                } catch (Throwable error) {
                    LogManager.getLogger("Server").error("Task failed", error);
                }
            }
            synchronized (this) {
                tickNanos[(int) (tick % tickNanos.length)] = System.nanoTime() - start;
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException exception) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }
}
