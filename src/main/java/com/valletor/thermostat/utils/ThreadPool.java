/*
 * Lazily builds and shares two executors and a set of HandlerThreads keyed by id. The default pool
 * keeps up to min(processors, 4) core threads, grows to 8 threads and queues 8 tasks. Once both
 * are full, the rejection handler hands the task to the cached pool, which has no core threads, no
 * queue and no thread cap. Threads in both pools are named from one shared counter. The getters
 * are synchronized, so concurrent first calls create a single instance.
 */
package com.valletor.thermostat.utils;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 描述：线程池的工具类
 */
public final class ThreadPool {

    private static final String TAG = "ThreadPool";
    /**
     * For example, 8 processors give 4 core threads and 2 processors give 2.
     */
    private static final int MAX_FIXED_CORE_POOL_SIZE = 4;

    /**
     * Threads above the core size end after 5 seconds idle.
     */
    private static final long FIXED_EXECUTOR_KEEPALIVE_TIME = 5000;

    /**
     * Cached pool threads end after 10 seconds idle.
     */
    private static final long CACHED_EXECUTOR_KEEPALIVE_TIME = 10000;

    /**
     * Threads beyond the core size start only after this queue is full.
     */
    private static final int MAX_QUEUE_TASK_COUNT = 8;

    private static final int MAX_FIXED_POOL_SIZE = 8;

    private static Executor mFixedThreadExecutor = null;

    private static Executor mCachedThreadExecutor;

    private static SparseArray<HandlerThread> mThreads;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // Shared by both pools, so each thread number is unique across them.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "iFlyIME #" + mCount.getAndIncrement());
        }
    };

    // tasks rejected by the fixed pool fall back to the cached pool
    private static final RejectedExecutionHandler sRejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor
                executor) {
            getCachedThreadPool().execute(r);

        }
    };

    public static synchronized Executor getDefaultThreadPool() {
        if (mFixedThreadExecutor == null) {
            int coreSize = Math.min(Runtime.getRuntime().availableProcessors(), MAX_FIXED_CORE_POOL_SIZE);
            // With 4 core threads, 4 running and 8 queued tasks fill the pool; the 13th starts a
            // fifth thread, and once 8 threads run with 8 queued, the next task goes to the cached
            // pool.
            mFixedThreadExecutor = new ThreadPoolExecutor(coreSize,
                    MAX_FIXED_POOL_SIZE, FIXED_EXECUTOR_KEEPALIVE_TIME,
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(
                    MAX_QUEUE_TASK_COUNT), sThreadFactory, sRejectedHandler);
        }
        return mFixedThreadExecutor;
    }

    public static synchronized Executor getCachedThreadPool() {
        if (mCachedThreadExecutor == null) {
            // SynchronousQueue holds no tasks, so every task runs at once on an idle thread or a
            // new one.
            mCachedThreadExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, CACHED_EXECUTOR_KEEPALIVE_TIME,
                    TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), sThreadFactory);
        }
        return mCachedThreadExecutor;
    }

    public static HandlerThread getHandlerThread(int id, String name, int priority) {
        return getThread(id, name, priority);
    }

    @Deprecated
    public static synchronized void release() {
        if (mThreads != null) {
            int count = mThreads.size();
            for (int i = 0; i < count; i++) {
                HandlerThread thread = mThreads.valueAt(i);
                // getLooper returns null for a thread that has already died, so that case is
                // skipped.
                Looper looper = thread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
            mThreads.clear();
            mThreads = null;
        }
    }

    private static synchronized HandlerThread getThread(int id, String name,
                                                        int priority) {
        if (mThreads == null) {
            mThreads = new SparseArray<HandlerThread>();
        }
        HandlerThread thread = mThreads.get(id);
        // name and priority take effect only when a thread is created; an id whose thread has died
        // gets a new thread started in its place.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(name, priority);
            thread.start();
            mThreads.put(id, thread);
        }
        return thread;
    }

}
