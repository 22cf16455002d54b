package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's thread pools: JDK executors with daemon threads. Every task runs
 * with the request context of the thread that submitted it. {@link #awaitIdle(long)} lets the host
 * wait until all submitted tasks are done.
 */
public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private static final ExecutorService ONCE = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), factory("once"));

    private static final Object IDLE = new Object();
    private static int pending;

    /** Runs the task once on a pool thread. */
    public static void executeOnce(String name, Runnable task) {
        submitTo(ONCE, runnable(name, task));
    }

    /** Runs the task once on a pool thread, with the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        submitTo(ONCE, runnable(name, task));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        int n = Math.max(1, size);
        return new ThreadPool(new ThreadPoolExecutor(n, n, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), factory(name)));
    }

    /** A pool of up to maxSize threads (idle ones end after a minute); further tasks queue. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        int n = Math.max(1, Math.max(coreSize, maxSize));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(n, n, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /**
     * Host setup: waits until every task submitted through these pools has finished (or was
     * cancelled), at most the given milliseconds. True when all are done.
     */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                IDLE.wait(left);
            }
            return true;
        }
    }

    static <T> Future<T> submitTo(ExecutorService executor, final Callable<T> task) {
        final RequestContext ctx = RequestContext.get();
        Callable<T> withContext = new Callable<T>() {
            @Override
            public T call() throws Exception {
                RequestContext previous = RequestContext.get();
                RequestContext.set(ctx);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(previous);
                }
            }
        };
        FutureTask<T> future = new FutureTask<T>(withContext) {
            @Override
            protected void done() {
                synchronized (IDLE) {
                    pending--;
                    IDLE.notifyAll();
                }
            }
        };
        synchronized (IDLE) {
            pending++;
        }
        try {
            executor.execute(future);
        } catch (RuntimeException e) {
            future.cancel(false);
            throw e;
        }
        return future;
    }

    private static Callable<Void> runnable(final String name, final Runnable task) {
        return new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.error("task " + name + " failed", e);
                } catch (Error e) {
                    LOG.error("task " + name + " failed", e);
                    throw e;
                }
                return null;
            }
        };
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger seq = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
