/*
 * Entry points through which platform code wraps work in a trace. Each method picks a trace ID, a
 * type name and a label, then hands the task to TraceManager to run. Loading the class installs
 * DefaultTraceOutput as the shared TraceOutput, so IDs and saves go through the database-backed
 * output. Whether tracing is on comes from the enable_trace and enable_http_trace application
 * parameters, and a failed lookup counts as enabled.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceOutput;
import kd.isc.iscb.util.trace.TraceTask;

public class TraceStack {

    private static Log logger = LogFactory.getLog(TraceStack.class);

    static {
        // Runs once, at class load, before any method here asks TraceOutput.INSTANCE for an ID.
        TraceOutput.INSTANCE.set(new DefaultTraceOutput());
    }

    /**
     * 跟踪对服务流程的入口: MQ触发，API触发，事件触发，UI触发
     */
    public static Object trace(Caller caller, TraceTask task){
        // With DefaultTraceOutput installed, this ID comes from IDService's long ID generator.
        long traceId = TraceOutput.INSTANCE.get().newId();
        return trace(caller, traceId, task);
    }

    /**
     * 跟踪对服务流程的入口: MQ触发，API触发
     */
    public static Object trace(Caller caller, long traceId, TraceTask task){
        // When tracing is off, the task runs directly and traceId goes unused.
        if(isTraceEnabled()){
            RequestContext ctx = RequestContext.get();
            // Entry from TraceManager plus " - " and the user name when a request context exists;
            // for example, entry X run by user u1 gives "X - u1".
            String number = TraceManager.findBestEntryOfUnknownTrace() + (ctx == null ? "" : " - " + ctx.getUserName());
            // The caller's TraceType name is stored as the type, and 0 takes the definition-ID
            // position.
            return TraceManager.trace(traceId, caller.getType().name(), number, 0, task);
        } else {
            return task.invoke();
        }
    }

    /**
     * 作业中心业务流程
     * @param jobId 作业ID
     * @param title 作业标题
     * @param task 执行部分
     */
    public static void traceJob(long jobId, String title, TraceTask task){
        // Gives 0 when tracing is disabled. Unlike trace(Caller, ...), this method hands the task
        // to TraceManager either way.
        long traceId = getTraceId(jobId);
        TraceManager.trace(traceId, TraceType.EXE_JOB.name(), title, jobId, task);
    }

    /**
     * 跟踪MQ内部分发
     */
    public static void traceMQ(String number, TraceTask task) {
        long traceId = TraceOutput.INSTANCE.get().newId();
        RequestContext ctx = RequestContext.get();
        // Appends the user name the same way as trace(Caller, long, TraceTask), but this path does
        // not check isTraceEnabled first.
        number = number + (ctx == null ? "" : " - " + ctx.getUserName());
        TraceManager.trace(traceId, TraceType.MQ.name(), number, 0, task);
    }

    /**
     * 跟踪连接器回调
     */
    public static Object traceCallback(String number, TraceTask task) {
        long traceId = TraceOutput.INSTANCE.get().newId();
        // No user suffix is added; the number is passed as given.
        return TraceManager.trace(traceId, TraceType.CALLBACK.name(), number, 0, task);
    }

    /**
     * 在指定跟踪项下执行
     */
    public static Object trace(TraceItem current, TraceTask task){
        return TraceManager.trace(current, task);
    }

    /**
     * 获取调用栈跟踪项
     */
    public static TraceItem current(){
        return TraceManager.current();
    }

    /**
     * 服务流程、API、数据集成
     */
    public static Object run(TraceType type, DynamicObject runtime, TraceTask task) {
        String number = getNumber(runtime);
        long id = runtime.getLong("id");
        return run(type, number, id, task);
    }

    /**
     * When getNumber0 yields null, falls back to "<entity name>/<id>"; for example, entity isc_x
     * with id 42 gives "isc_x/42".
     */
    private static String getNumber(DynamicObject runtime) {
        String number = getNumber0(runtime);
        if(number == null){
            number = runtime.getDataEntityType().getName() + "/" + runtime.get("id");
        }
        return number;
    }

    /**
     * Checked in fixed order: number, then params, then msg_digest. The first property the entity
     * type declares is used, and later ones are not consulted.
     */
    private static String getNumber0(DynamicObject runtime) {
        DataEntityPropertyCollection properties = runtime.getDataEntityType().getProperties();
        if(properties.containsKey("number")){
            return D.s(runtime.get("number"));
        } else if(properties.containsKey("params")){
            return D.s(runtime.get("params"));
        } else if(properties.containsKey("msg_digest")){
            return D.s(runtime.get("msg_digest"));
        } else
            return null;
    }

    /**
     * 服务流程、API、数据集成
     */
    public static Object run(TraceType type, String number, long defId, TraceTask task) {
        // Chooses no trace ID here; the type name, number and definition ID go straight to
        // TraceManager.run.
        return TraceManager.run(type.name(), number, defId, task);
    }



    /**
     * Only the exact string "true" enables tracing, and any other value disables it. If the lookup
     * throws, a warning is logged and tracing counts as on.
     */
    public static boolean isTraceEnabled(){
        try{
            return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_trace"));
        }catch(Exception ex) {
            logger.warn("failed to get 'enable_trace' parameter.", ex);
            return true;
        }
    }

    /**
     * Same rule as isTraceEnabled, applied to the enable_http_trace parameter.
     */
    public static boolean isHttpTraceEnabled(){
        try{
            return "true".equals(AppParameterServiceHelper.getParameterFromCache("enable_http_trace"));
        }catch(Exception ex) {
            logger.warn("failed to get 'enable_http_trace' parameter.", ex);
            return true;
        }
    }

    /**
     * Returns 0 without touching the database when tracing is off.
     */
    public static long getTraceId(long defId){
        if(isTraceEnabled()) {
            return DefaultTraceOutput.getTraceId(defId);
        }else{
            return 0;
        }
    }
}
