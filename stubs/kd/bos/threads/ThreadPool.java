// Stand-in for the platform's thread pool (kd.bos.threads.ThreadPool): runs each task with the given request context set.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public final class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return executor.submit(() -> {
            RequestContext.set(requestContext);
            return task.call();
        });
    }
}
