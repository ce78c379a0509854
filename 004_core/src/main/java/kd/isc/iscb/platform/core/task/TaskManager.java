/*
 * Submits ordinary tasks to a sixteen-thread TaskWorker pool, run under the request context and
 * trace item current at submit time. POOL is package-visible so ScheduleManager can use it.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;

/**
 * 普通任务（如作业）的线程池，队列满时抛出 OutOfTaskQueueException
 */
public class TaskManager {

    static final ThreadPoolExecutor POOL = TaskWorker.newPool("isc-task", 16);

    public static void submit(Task task) {
        submit(task, RequestContext.get());
    }

    public static void submit(Task task, RequestContext ctx) {
        TaskWorker.submit(POOL, task, ctx, true);
    }
}
