/*
 * Starts a released service flow for one event record. It requires the design record to have a
 * released id, finds the event starter of the released flow, and creates an instance whose only
 * variable is the starter's variable holding the record. The instance id is then handed to the job
 * engine, and ServiceFlowJobFactory runs it in the background.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Starts a service flow in the background for one event record.
 */
public class ServiceFlowGenerator implements Const {
    /**
     * Returns the id of the process instance created for the record.
     */
    public static long generate(long flowId, Map<String, Object> data) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW);
        // A zero released id means the flow has never been released.
        if (flow == null || flow.getLong(RELEASED_ID) == 0) {
            throw new IscBizException("服务流程（id=" + flowId + "）不存在或未发布。");
        }
        long releasedId = flow.getLong(RELEASED_ID);
        // The cast holds for flows built by ServiceFlowParser, because only EventStart nodes
        // become start nodes there.
        EventStarterParser.EventStarter starter = (EventStarterParser.EventStarter) ServiceFlowParser
                .getStarter(ServiceFlowParser.getFlow(releasedId));
        // No arguments are passed, and the variables are just the record under the starter's
        // variable; for a starter variable "src" they are {src: data}.
        DynamicObject proc = ProcessRuntime.create(releasedId, new Object[0],
                Collections.<String, Object>singletonMap(starter.getVarName(), data), Collections.<String, Object>emptyMap());
        // The job's param is the instance id as text, which ProcessJob.run parses back with D.l.
        JobEngine.submit(ServiceFlowJobFactory.class.getName(), PROC_JOB_TITLE_PREFIX + flow.getString(NAME),
                String.valueOf(proc.getPkValue()));
        return proc.getLong(ID);
    }
}
