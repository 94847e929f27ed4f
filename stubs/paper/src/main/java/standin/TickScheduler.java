// Stand-in for the Paper API: the tick scheduler. Main-thread tasks run at later ticks, never inside the call that schedules
// them (a delay of 0 means the next tick); asynchronous tasks run on a thread pool. Any thread may schedule.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TickScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextTick, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // No check that the plugin is enabled; CraftBukkit throws IllegalPluginAccessException for
        // a disabled plugin.
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(1, delay), period);
        incoming.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; CraftBukkit treats it as no repeat and runs
        // the task once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task handle = new Task(ids.incrementAndGet(), plugin, task, 0, 0);
        async.execute(() -> {
            if (!handle.cancelled) {
                // A thrown exception reaches the pool thread's uncaught handler, not the logged
                // warning CraftBukkit writes.
                task.run();
            }
        });
        return handle;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        // Asynchronous tasks are in neither queue, so they still run; CraftBukkit's cancelTasks
        // cancels them too.
        incoming.forEach(task -> task.cancelled |= task.owner == plugin);
        tasks.forEach(task -> task.cancelled |= task.owner == plugin);
    }

    /** Advances one tick and runs, in the order they were scheduled, the tasks due by then. */
    public void tick() {
        currentTick++;
        for (Task task; (task = incoming.poll()) != null; ) {
            tasks.add(task);
        }
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                        + " generated an exception", t);
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void shutdown() {
        async.shutdownNow();
    }
}
