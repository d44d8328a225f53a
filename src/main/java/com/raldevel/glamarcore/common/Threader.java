package com.raldevel.glamarcore.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's download tasks. Background tasks run side by side on a shared pool: a task
 * gets an idle pool thread, or a new one when none is idle, so a task that waits does not hold up
 * the others. Idle threads end after a minute.
 */
public class Threader {

    private static Threader instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized Threader getInstance() {
        if (instance == null) {
            instance = new Threader();
        }
        return instance;
    }

    /**
     * With runInBackground true the task runs on a pool thread, which carries the given name
     * while the task runs. With false the task runs at once on the calling thread.
     */
    public void submitTask(final Runnable task, final String name, boolean runInBackground) {
        if (!runInBackground) {
            task.run();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread current = Thread.currentThread();
                String previousName = current.getName();
                current.setName(name);
                try {
                    task.run();
                } finally {
                    current.setName(previousName);
                }
            }
        });
    }
}
