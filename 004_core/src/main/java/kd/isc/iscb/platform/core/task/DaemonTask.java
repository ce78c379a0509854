package kd.isc.iscb.platform.core.task;

/**
 * 守护任务：很快结束的周期任务，到期时直接在调度线程上执行
 */
public interface DaemonTask extends Task {
}
