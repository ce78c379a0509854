/*
 * Lets the job centre rebuild and run the job of a service flow process instance, whose param is
 * the instance id. ProcessJob.run loads the runtime, moves the instance from Created to Running,
 * and pushes a license flag and a fresh connection pool for this thread. It then resumes the
 * runtime inside a trace and saves its state. The finally block pops the flag and closes the pool
 * even when the run throws. The summary is filled only after a run that returns normally.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * The job centre's job of a process instance (param: its id): runs the instance to its end.
 */
public class ServiceFlowJobFactory implements JobFactory {

    @Override
    public Job restore(String title, String param) {
        return new ProcessJob(title, param);
    }

    private static final class ProcessJob implements Job, Const {
        private final String title;
        private final String param;
        /**
         * The summary stays null until run returns normally; if run throws, it is never set.
         */
        private String summary;

        ProcessJob(String title, String param) {
            this.title = title;
            this.param = param;
        }

        public String getTitle() {
            return title;
        }

        public String getParam() {
            return param;
        }

        public JobFactory getFactory() {
            // The factory holds no state, so a new instance serves as well as any other.
            return new ServiceFlowJobFactory();
        }

        public String getJobSummary() {
            return summary;
        }

        public void run() {
            long procInstId = D.l(param);
            // The runtime is built before the state changes, so a definition that fails to load
            // leaves the instance Created.
            FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
            // This throws unless the instance is still Created, which keeps two jobs from running
            // the same instance.
            ProcessRuntime.setRunning(procInstId, ProcessState.Created);
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, ISC_SF_PROC_INST);
            // The flow id passed to the license check is read from the instance's FLOW reference.
            long flowId = proc.getDynamicObject(FLOW).getLong("flow_id");
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(ISC_SERVICE_FLOW, flowId));
            DataSourceResource.createConnectionPool();
            // Both thread-bound resources pushed above are undone here, so a later job on the same
            // thread does not inherit them.
            try {
                TraceStack.run(TraceType.EXE_SFP, proc, new TraceTask() {
                    @Override
                    public void run() {
                        try {
                            // A normal end saves the state. Any throwable is saved as the error,
                            // which turns a Complete state into Failed, and is then rethrown so
                            // the job itself fails.
                            runtime.resume();
                            ProcessRuntime.saveState(procInstId, runtime);
                        } catch (Throwable e) {
                            ProcessRuntime.saveState(procInstId, runtime, e);
                            throw e;
                        }
                    }
                });
            } finally {
                ConnectionManager.popResLicense();
                DataSourceResource.disposeConnectionPool();
            }
            // A sample summary reads "流程实例42：Complete，输出：…"; it is reached only when nothing was
            // thrown.
            summary = "流程实例" + procInstId + "：" + ProcessRuntime.getState(runtime) + "，输出：" + runtime.getOutput();
        }
    }
}
