package kd.isc.iscb.platform.core.task;

/**
 * 任务：由 TaskManager、LightTaskManager 或 ScheduleManager 在线程池中执行
 */
public interface Task extends Runnable {

    /**
     * Used in the failure log line and in the queue-full message.
     */
    String getId();
}
