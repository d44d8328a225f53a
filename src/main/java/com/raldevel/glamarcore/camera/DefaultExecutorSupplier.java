package com.raldevel.glamarcore.camera;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Supplies the shared pool for work that must not run on the caller's thread, such as the nail
 * model inference. The pool has one thread per processor; idle threads end after a minute.
 */
public class DefaultExecutorSupplier {

    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static DefaultExecutorSupplier instance;
    private final ThreadPoolExecutor backgroundTasks;

    public static synchronized DefaultExecutorSupplier getInstance() {
        if (instance == null) {
            instance = new DefaultExecutorSupplier();
        }
        return instance;
    }

    private DefaultExecutorSupplier() {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger id = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "BackgroundTask_" + id.incrementAndGet());
            }
        };
        backgroundTasks = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        backgroundTasks.allowCoreThreadTimeOut(true);
    }

    public ThreadPoolExecutor forBackgroundTasks() {
        return backgroundTasks;
    }
}
