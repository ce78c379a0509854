/*
 * Scheduled weekly job that runs the database comparison and copy summary push through
 * PushDbcInfoOfWeek. Any exception from pushData is logged with the handler's class name and
 * cascaded message and is not rethrown, so execute completes normally; its request context and
 * parameter map are not used.
 */
package kd.isc.iscb.platform.core.task.week;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.isc.iscb.platform.core.task.DataPushHandler;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 每周数据推送；
 *
 */
public class WeekDataPushTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(WeekDataPushTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DataPushHandler handler = new PushDbcInfoOfWeek();
        try {
            handler.pushData();
        } catch (Exception e) {
            logger.warn("WeekDataPushTask，推送数据失败，类型为:" + handler.getClass().getName() + "，原因：" + StringUtil.getCascadeMessage(e), e);
        }
    }
}
