// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// Tasks run on the thread that calls tick(); plug-ins may schedule from any thread.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    // A delay of 0 runs on the next tick; a period of 0 runs once.
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    // One server tick: every task that is due runs; tasks scheduled meanwhile wait for the next.
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due > currentTick) continue;
            task.runnable.run();
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
        }
    }
}
