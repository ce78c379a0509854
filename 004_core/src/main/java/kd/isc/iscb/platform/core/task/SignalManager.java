/*
 * Lets a task stop at its own check points: an interrupted thread gets IscBizException, and the
 * interrupt flag stays set.
 */
package kd.isc.iscb.platform.core.task;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 任务取消信号：取消任务即中断其线程，任务在安全点检查
 */
public class SignalManager {

    public static void checkCancelSignal() {
        if (Thread.currentThread().isInterrupted()) {
            throw new IscBizException("任务已被取消。");
        }
    }
}
