package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 作业中心：提交作业、按类型取作业工厂
 */
public class JobEngine {

	private static final Map<String, JobFactory> factories = new ConcurrentHashMap<>();

	/**
	 * 启动当前账套的作业中心：作业加载器、中断作业监控器和清理器
	 */
	public static void start() {
		JobLoader.getLoader();
	}

	/**
	 * 新建作业（CREATED），唤醒加载器，返回作业id
	 */
	public static long submit(String factoryType, String title, String param) {
		getFactory(factoryType);
		long id = IDService.get().genLongId();
		long creator = D.l(RequestContext.get().getUserId());
		boolean tag = param == null || param.length() <= Const.PARAM_TAG_SIZE;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		TraceStack.run(TraceType.NEW_JOB, title, id, new TraceTask() {
			@Override
			public void run() {
				JobState.update("INSERT INTO t_isc_job_inst (fid, fstate, ftype, ftitle, fparam, fparam_tag, fscheduled_time, fcreator, fcreate_time)"
						+ " VALUES (?,?,?,?,?,?,?,?,?)",
						id, JobState.CREATED.name(), factoryType, title, tag ? null : param, tag ? param : null, now, creator, now);
			}
		});
		JobLoader.notify(now.getTime());
		return id;
	}

	/**
	 * type 为作业工厂的类名，首次使用时实例化并缓存
	 */
	public static JobFactory getFactory(String type) {
		JobFactory factory = factories.get(type);
		if (factory == null) {
			try {
				factory = (JobFactory) Class.forName(type).getDeclaredConstructor().newInstance();
			} catch (Exception | LinkageError e) {
				throw new IscBizException("作业类型(" + type + ")不是有效的作业工厂类。", e);
			}
			factories.putIfAbsent(type, factory);
		}
		return factory;
	}

	/**
	 * 主节点负责重置中断作业和清理历史作业，由系统属性 isc.job.master 配置，默认为 true
	 */
	public static boolean isMaster() {
		return Boolean.parseBoolean(System.getProperty("isc.job.master", "true"));
	}
}
