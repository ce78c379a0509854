/*
 * Delays tasks on a two-thread daemon timer, then dispatches them under the request context
 * captured at submit time. Tasks started this way never carry a trace item.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 延时任务：到期后守护任务在调度线程上执行，轻量任务交给 LightTaskManager，其余交给 TaskManager；
 * 队列满时按同样的延时重新调度
 */
public class ScheduleManager {

    private static Log logger = LogFactory.getLog(ScheduleManager.class);

    private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "isc-schedule");
        t.setDaemon(true);
        return t;
    });

    public static void submit(Task task, int delaySeconds) {
        // Read on the caller's thread, since dispatch later runs on a timer thread.
        schedule(task, RequestContext.get(), delaySeconds);
    }

    private static void schedule(Task task, RequestContext ctx, int delaySeconds) {
        timer.schedule(() -> dispatch(task, ctx, delaySeconds), delaySeconds, TimeUnit.SECONDS);
    }

    private static void dispatch(Task task, RequestContext ctx, int delaySeconds) {
        try {
            if (task instanceof DaemonTask) {
                // Runs inline, occupying one of the two timer threads until it ends.
                new TaskWorker(task, ctx, null).run();
            } else {
                TaskWorker.submit(task instanceof LightTask ? LightTaskManager.POOL : TaskManager.POOL, task, ctx, false);
            }
        } catch (OutOfTaskQueueException e) {
            logger.warn("isc_schedule_delayed, id=" + task.getId(), e);
            // Same context and delay each time: with delaySeconds 30, the task retries every 30
            // seconds while the pool stays full.
            schedule(task, ctx, delaySeconds);
        }
    }
}
