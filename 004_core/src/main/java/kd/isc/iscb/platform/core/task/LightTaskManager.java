/*
 * Submits LightTask work to an eight-thread pool built by TaskWorker. Each submit captures the
 * request context the task will run under. Except in submitWithoutTrace, it also captures the
 * caller's current trace item.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;

/**
 * 轻量任务的线程池
 */
public class LightTaskManager {

    static final ThreadPoolExecutor POOL = TaskWorker.newPool("isc-light-task", 8);

    public static void submit(LightTask task) {
        submit(task, RequestContext.get());
    }

    public static void submit(LightTask task, RequestContext ctx) {
        TaskWorker.submit(POOL, task, ctx, true);
    }

    /**
     * 不带当前跟踪项执行，如保存跟踪记录本身
     */
    public static void submitWithoutTrace(LightTask task) {
        TaskWorker.submit(POOL, task, RequestContext.get(), false);
    }
}
