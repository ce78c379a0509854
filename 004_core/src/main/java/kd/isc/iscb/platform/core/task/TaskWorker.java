/*
 * Builds the bounded pools behind TaskManager and LightTaskManager and wraps each task in a worker
 * holding its context and optional trace. A full queue makes execute throw OutOfTaskQueueException
 * on the submitting thread, while a task's own failure is only logged.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 在线程池中执行一个任务：先切换到提交时的请求上下文，有跟踪项时在其下执行
 */
public final class TaskWorker implements Runnable {

    /**
     * With every thread busy, up to 10000 workers wait; the next one is rejected.
     */
    private static final int QUEUE_SIZE = 10000;
    private static Log logger = LogFactory.getLog(TaskWorker.class);

    private final Task task;
    private final RequestContext ctx;
    private final TraceItem trace;

    TaskWorker(Task task, RequestContext ctx, TraceItem trace) {
        this.task = task;
        this.ctx = ctx;
        this.trace = trace;
    }

    static ThreadPoolExecutor newPool(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        // Core and maximum sizes are equal, so the pool never grows past threads and extra work
        // queues instead.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(QUEUE_SIZE), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }, (r, p) -> {
                    // The cast assumes each rejected runnable is a TaskWorker, as submit creates.
                    throw new OutOfTaskQueueException("任务队列已满，任务(" + ((TaskWorker) r).task.getId() + ")无法提交。");
                });
        // Idle threads end after 60 seconds, so an unused pool holds none.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    static void submit(ThreadPoolExecutor pool, Task task, RequestContext ctx, boolean withTrace) {
        // The trace item is captured now, on the submitting thread.
        pool.execute(new TaskWorker(task, ctx, withTrace ? TraceManager.current() : null));
    }

    @Override
    public void run() {
        RequestContext old = RequestContext.get();
        RequestContextCreator.restoreForMQ(ctx);
        try {
            if (trace == null) {
                task.run();
            } else {
                TraceManager.trace(trace, new TraceTask() {
                    @Override
                    public void run() {
                        task.run();
                    }
                });
            }
        } catch (Throwable e) {
            logger.warn("isc_task_failed, id=" + task.getId(), e);
        } finally {
            // Restores the thread's earlier context even when the task throws, which matters when
            // the worker runs inline on a timer thread.
            RequestContextCreator.restoreForMQ(old);
        }
    }
}
