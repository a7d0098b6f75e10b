// Host stand-in: the server's scheduler, which runs plug-in tasks on ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    /** A task with a period of 0 runs once. */
    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(int id, Plugin plugin, Runnable runnable, long period, long nextTick) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = nextTick;
        }
    }

    @Override
    public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1 here, so a negative period still repeats every tick, whereas
        // the usual Bukkit server runs a task with a negative period only once.
        return add(plugin, task, delay, Math.max(period, 1)).id;
    }

    @Override
    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Runs every task that is due on the next tick; tasks added meanwhile wait for a later one. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.stream().filter(task -> task.nextTick <= currentTick).forEach(due::add);
        }
        for (Task task : due) {
            synchronized (this) {
                if (!tasks.contains(task)) {
                    continue;
                }
                if (task.period == 0) {
                    tasks.remove(task);
                } else {
                    task.nextTick += task.period;
                }
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                task.plugin.getLogger().log(Level.SEVERE, "Task " + task.id + " of " + task.plugin.getName() + " failed", ex);
            }
        }
    }

    private Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(++lastId, plugin, runnable, period, currentTick + Math.max(delay, 1));
        tasks.add(task);
        return task;
    }
}
