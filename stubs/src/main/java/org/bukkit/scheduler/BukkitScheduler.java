// Stand-in for the Paper API, written for this project: tasks run on the ticks the server is
// advanced by; a delay or period below one tick counts as one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Logger log;
    private long currentTick;
    private int nextId = 1;

    public BukkitScheduler(Logger log) { this.log = log; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, -1L); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1L); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1L, period)); }

    public void cancelTasks(Plugin plugin) { tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel); }

    /** Advances one tick and runs the tasks due, in the order they fall due. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = tasks.stream().filter(task -> !task.cancelled && task.nextRun <= currentTick)
                .sorted(Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(task -> task.id)).toList();
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            try {
                task.task.run();
            } catch (Throwable throwable) {
                log.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", throwable);
            }
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // This stub throws IllegalStateException for a disabled plugin, where Paper's scheduler
        // throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register a task while disabled: " + plugin.getName());
        BukkitTask task = new BukkitTask(nextId++, plugin, runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }
}
