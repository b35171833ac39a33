// Stand-in for the platform's thread-pool factory (kd.bos.threads.ThreadPools): fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, poolName);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
