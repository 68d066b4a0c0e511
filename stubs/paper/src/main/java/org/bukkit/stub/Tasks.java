// Stand-in for Paper's schedulers (Bukkit's, the global region's and each entity's): tasks run on the server tick.
package org.bukkit.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Tasks implements BukkitScheduler, GlobalRegionScheduler, EntityScheduler {
    private final class Task implements BukkitTask, ScheduledTask {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin owner, Consumer<ScheduledTask> body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            // Delays below one tick become one; Paper's global and entity schedulers throw for
            // them instead.
            this.next = now + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long now;

    /** One server tick: runs every task that is due. */
    void tick() {
        now++;
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || t.next > now) continue;
            try {
                t.body.accept(t);
            } catch (RuntimeException e) {
                t.owner.getLogger().log(Level.SEVERE, "Task of " + t.owner.getName() + " threw", e);
            }
            if (t.period > 0) t.next += Math.max(1, t.period);
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    private Task add(Plugin owner, Consumer<ScheduledTask> body, long delay, long period) {
        Task t = new Task(owner, body, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, t -> task.run(), 1, 0); }
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, t -> task.run(), delay, 0); }
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), delay, period);
    }
    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return add(plugin, task, initialDelayTicks, periodTicks);
    }
    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return add(plugin, task, 1, 0); }
    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return add(plugin, task, delayTicks, 0);
    }
}
