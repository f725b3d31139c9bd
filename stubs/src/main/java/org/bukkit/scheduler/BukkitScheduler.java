/* Stand-in for the Bukkit server API: runs plugin tasks on ticks, those due in the order they were scheduled. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastId;
    private long now;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastId, new Task(task, now + Math.max(delay, 1), period));
        return lastId;
    }

    public void runTask(JavaPlugin plugin, Runnable task) { scheduleSyncRepeatingTask(plugin, task, 1, 0); }

    public void cancelTask(int id) { tasks.remove(id); }

    /**
     * Time here moves one tick per call to this method, and the tasks that are due run in the
     * order they were scheduled.
     */
    public void tick() {
        now++;
        for (int id : new ArrayList<>(tasks.keySet())) {
            Task task = tasks.get(id);
            if (task == null || task.next > now) continue;
            if (task.period > 0) task.next += task.period;
            else tasks.remove(id);
            task.run.run();
        }
    }

    private static class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) {
            this.run = run;
            this.next = next;
            this.period = period;
        }
    }
}
