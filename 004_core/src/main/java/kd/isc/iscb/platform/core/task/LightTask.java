package kd.isc.iscb.platform.core.task;

/**
 * 轻量任务：短小的任务，由 LightTaskManager 的线程池执行
 */
public interface LightTask extends Task {
}
