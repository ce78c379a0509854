/*
 * Business exception the task pools raise when their bounded queue is full; ScheduleManager
 * catches it to reschedule.
 */
package kd.isc.iscb.platform.core.task;

import kd.isc.iscb.util.except.IscBizException;

public class OutOfTaskQueueException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public OutOfTaskQueueException(String message) {
        super(message);
    }
}
