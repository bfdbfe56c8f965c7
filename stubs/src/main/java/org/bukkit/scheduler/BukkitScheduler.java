// Stand-in of the Paper API, not Paper: one main thread and a pool of async threads. The stand-in
// server waits on awaitIdle so that each console line ends with every task it started.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    public static final String MAIN_THREAD = "Server thread";

    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, MAIN_THREAD));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private int pending;

    /**
     * The plugin is ignored here; Bukkit rejects a null or disabled plugin.
     */
    public void runTask(Plugin plugin, Runnable task) { submit(main, task); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task) { submit(async, task); }

    private synchronized void submit(ExecutorService pool, Runnable task) {
        pending++;
        pool.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                finished();
            }
        });
    }

    private synchronized void finished() {
        pending--;
        notifyAll();
    }

    /** Waits until no task is queued or running, tasks started by other tasks included. */
    public synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) wait();
    }

    public void shutdown() {
        main.shutdown();
        async.shutdown();
    }
}
