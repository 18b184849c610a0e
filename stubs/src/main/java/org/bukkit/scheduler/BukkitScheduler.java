/*
 * Stand-in for the Bukkit API's scheduler, not the real one: 20 ticks a second; runTask queues on the one
 * main thread that the server stand-in runs, the async tasks go to a pool off it.
 */
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    /** Tasks for the main thread; the server stand-in runs them in order. */
    public final BlockingQueue<Runnable> principal = new LinkedBlockingQueue<Runnable>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public void runTask(JavaPlugin plugin, Runnable tarefa) { principal.add(tarefa); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable tarefa) { async.execute(tarefa); }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable tarefa, long atraso, long periodo) {
        async.scheduleAtFixedRate(tarefa, atraso * 50, periodo * 50, TimeUnit.MILLISECONDS);
    }

    public void cancelTasks(JavaPlugin plugin) {
        async.shutdownNow();
        principal.clear();
    }
}
