/*
 * Runs background work on the shared pools of ThreadPool, picking the bounded default pool for
 * short jobs and the cached pool for long ones by the longTime flag. For serial work,
 * executeSerial lazily starts one SerialHandler thread and queues each task on it with a rising
 * id. That thread takes tasks in submission order and hands each one to the SerialExecutor for its
 * tag. As a result, tasks that share a tag run one after another on the default pool, while tasks
 * with different tags may overlap. exit() stops the handler thread, and the next executeSerial
 * starts a fresh one.
 */
package com.valletor.thermostat.utils;

import android.os.HandlerThread;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * <p>
 * 描述：分为两种线程池，一种为 devault ，核心线程为系统推荐值（最多为4），而max最大线程则为8；适合轻量级任务；<br></br>
 * 还有一个 Cached 这个核心为0，无类似于 SingleThreadExecutor ，的多个线程中执行的模式，<br></br>
 * 适合在重量级任务中使用，例如IO操作，网络交互等。<br></br>
 * <p>
 * <p>还有一个 Loop 模式，他是无限循环的一个线程，适合多线程无缝调用；也适用于多个任务在同一个线程池中执行的，<br></br>
 * 即：某些业务逻辑对应一个线程池，例如网络服务器的线程池。<br></br>
 */

public class AsyncExecutor {

    /**
     * The one dispatcher thread behind executeSerial; it is null until the first serial task and
     * again after exit().
     */
    private static SerialHandler mSerialHandler;


    /**
     * 功能描述：创建一个线程池，其中只有一个线程，来执行异步线程
     */
    public static HandlerThread createLoopThread(int threadId, String threadName, int priority) {
        // The same threadId returns the same running thread; a new one is started only when none
        // is stored for that id or the stored one has died.
        return ThreadPool.getHandlerThread(threadId, threadName, priority);
    }

    /**
     * 功能描述：放入线程池中默认执行，线程池类型
     */
    public static void execute(Runnable r) {
        executeJob(r, false);
    }

    /**
     * 功能描述：放入线程池中执行
     */
    public static void execute(Runnable r, boolean longTime) {
        executeJob(r, longTime);
    }
    /**
     * 功能描述：一样的Tag，绑定在一个线程池线程中，线性执行，适合有前后逻辑关系的多个线程
     */
    public static synchronized void executeSerial(Runnable r, SerialTaskTag tag) {
        // Synchronized with exit(), so concurrent first callers share one handler.
        if (mSerialHandler == null) {
            mSerialHandler = new SerialHandler(ThreadPool.getDefaultThreadPool());
            mSerialHandler.start();
        }
        mSerialHandler.addTask(tag, r);
    }

    /**
     * 功能描述：退出循环线程
     */
    @Deprecated
    public static synchronized void exit() {
        // Nothing to quit if no serial task was ever queued or exit() was already called.
        if (mSerialHandler != null) {
            mSerialHandler.quit();
            mSerialHandler = null;
        }
    }

    private static void executeJob(Runnable r, boolean longTime) {
        getExecutor(longTime).execute(r);
    }


    /**
     * true selects the cached pool, which has no core threads and no thread cap; false selects the
     * fixed pool, whose overflow is itself passed on to the cached pool.
     */
    public static Executor getExecutor(boolean longTime) {
        return longTime ? ThreadPool.getCachedThreadPool() : ThreadPool.getDefaultThreadPool();
    }

    /**
     * Dispatcher thread: it blocks on mQueue and forwards each task to the SerialExecutor for the
     * task's tag.
     */
    private final static class SerialHandler extends Thread {

        private Executor mExecutor;
        private final BlockingQueue<TaskInfo> mQueue;
        private volatile boolean mQuit = false;
        /**
         * Read and written only by getExecutor, which only this thread's run() calls, so the map
         * is never touched by two threads.
         */
        private Map<SerialTaskTag, SerialExecutor> mExecutors = new HashMap<SerialTaskTag, SerialExecutor>();
        /**
         * Sequence counter; because addTask is synchronized, each task gets a unique, increasing
         * id, and the priority queue orders tasks by it.
         */
        private int ids = 0;

        public SerialHandler(Executor executor) {
            this.mExecutor = executor;
            // Ordered by TaskInfo.compareTo, that is by ascending id, so take() returns tasks in
            // the order addTask received them even though the queue is a priority queue.
            mQueue = new PriorityBlockingQueue<TaskInfo>();

        }

        public synchronized void addTask(SerialTaskTag tag, Runnable r) {
            mQueue.add(new TaskInfo(tag, r, ids++));
        }

        public void quit() {
            mQuit = true;
            // The interrupt wakes a take() that is blocked, so run() gets to check mQuit instead
            // of waiting for another task.
            interrupt();
        }


        @Override
        public void run() {
            while (true) {
                TaskInfo info;
                try {
                    info = mQueue.take();
                } catch (InterruptedException e) {
                    // We may have been interrupted because it was time to quit.
                    if (mQuit) {
                        return;
                    }
                    // An interrupt without mQuit set is ignored, and the loop waits for the next
                    // task.
                    continue;
                }

                if (info.runnable != null) {
                    SerialExecutor executor = getExecutor(info.tag);
                    executor.execute(info.runnable);
                }
            }
        }

        private SerialExecutor getExecutor(SerialTaskTag tag) {
            if (!mExecutors.containsKey(tag)) {
                // Each tag gets its own SerialExecutor on first use and keeps it for the life of
                // this thread; all of them feed the same default pool.
                mExecutors.put(tag, new SerialExecutor(mExecutor));
            }
            return mExecutors.get(tag);
        }


    }

    private final static class TaskInfo implements Comparable<TaskInfo> {
        public SerialTaskTag tag;
        public Runnable runnable;
        public int id;

        public TaskInfo(SerialTaskTag tag, Runnable r, int id) {
            this.tag = tag;
            this.runnable = r;
            this.id = id;
        }


        @Override
        public int compareTo(TaskInfo another) {
            // A lower id sorts first; for example, ids 3 and 5 give -2, so task 3 is taken before
            // task 5.
            return id - another.id;
        }
    }


    /**
     * Chains tasks so that only one runs at a time on the underlying executor, each starting after
     * the previous one finishes.
     */
    private static class SerialExecutor implements Executor {

        private final Queue<Runnable> mTasks = new LinkedList<Runnable>();
        private Executor mExecutor;
        private Runnable mActive;

        public SerialExecutor(Executor defaultExecutor) {
            mExecutor = defaultExecutor;
        }

        @Override
        public synchronized void execute(final Runnable r) {
            // The wrapper calls scheduleNext in a finally block, so the chain moves on even when r
            // throws; otherwise mActive would stay set and later tasks would never start.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // The chain is started here only when nothing is active; otherwise the finally block
            // of the running task picks this one up.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, mActive becomes null, which lets the next execute() restart
            // the chain.
            if ((mActive = mTasks.poll()) != null) {
                mExecutor.execute(mActive);
            }
        }
    }
}
