/*
 * Finds due jobs in t_isc_job_inst and hands them to the task managers, with one loader per
 * account. Each loader is a scheduled task that resubmits itself: run() compares the clock with
 * scheduledTime, scans the table once that time has passed, and sets scheduledTime to the earliest
 * job not yet due. notify() lets other code, such as JobMonitor, pull the next scan earlier. Each
 * restored job is wrapped in a light or normal proxy and submitted under its creator's context or
 * the current one.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.OutOfTaskQueueException;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 	就绪作业加载器
 */
class JobLoader implements Task, Const {
	
	/**
	 * Per-account loaders, keyed by account id from the current RequestContext.
	 */
	private static final ReadLockFreeMap<String, JobLoader> tasks = new ReadLockFreeMap<>();
	
	static void notify(long scheduledTime) {
		JobLoader loader = getLoader();
		loader.innerNotify(scheduledTime, false);
	}
	
	/**
	 * Returns this account's loader and creates it on first use; the first call also starts the
	 * account's JobMonitor and JobCleaner.
	 */
	static JobLoader getLoader() {
		String key = RequestContext.get().getAccountId();
		JobLoader loader = tasks.get(key);
		if (loader == null) {
			JobLoader tmp = new JobLoader();
			loader = tasks.putIfAbsent(key, tmp);
			// Only the thread whose own instance was stored starts the loader, monitor and
			// cleaner, so two threads racing here do not start duplicate schedules.
			if (tmp == loader) {
				ScheduleManager.submit(loader, 1);
				ScheduleManager.submit(new JobMonitor(), JobMonitor.INTERVAL);
				ScheduleManager.submit(new JobCleaner(), 3600);
			}
		}
		return loader;
	}

	/**
	 * The task is resubmitted on every pass, whether or not a scan ran or failed, so the loader
	 * keeps polling for the whole life of the process.
	 */
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		if (now > scheduledTime) {
			try {
				// Forcing MAX_VALUE first and then lowering it lets a notify() that arrives during
				// the scan keep its earlier time, because innerNotify without force only ever
				// lowers the value.
				innerNotify(Long.MAX_VALUE, true);
				innerNotify(loadReadyJobs(), false);
				failedCount = 0;
			} catch (Throwable e) {
				logger.warn("isc_job_loader_failed", e);
				// The back-off grows by 30 minutes with each failure in a row: the first failure
				// waits 30 minutes, the second 60, and a success sets the count back to zero.
				scheduledTime = now + 30 * 60000 * ++failedCount;
			}
		}
		ScheduleManager.submit(this, 1);
	}

	/**
	 * Submits every job due within the next 500 ms. Returns the time of the first job that is not
	 * yet due, or the end of the 30-minute look-ahead window when no such job exists.
	 */
	private static long loadReadyJobs() {
		ObjectReader<DataRow> reader = null;
		Connection cn = TX.getConnection("ISCB", false);
		try {
			long deadline = System.currentTimeMillis() + 500;
			// The query reaches 30 minutes past the deadline, so the rows that follow the due ones
			// show when the next job falls due.
			Timestamp time = new Timestamp(deadline + 30 * 60000);
			String sql = "SELECT fid,fstate,ftype,ftitle,fparam,fparam_tag,fscheduled_time,fcreator"
					+ " FROM t_isc_job_inst"
					+ " WHERE fstate IN ('CREATED','WAITING','READY')"
					+ " and fscheduled_time<=?"
					+ " ORDER BY fscheduled_time";
			reader = DbUtil.executeQuery(cn, sql, 
					Collections.singletonList(time), 
					Collections.singletonList(Types.TIMESTAMP));
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				// 按 scheduled_time 排序读取，遇到尚未到期的作业即返回其时间，作为下次加载的时间
				Timestamp scheduledTime = D.t(row.get("fscheduled_time"));
				if (scheduledTime.getTime() > deadline) return scheduledTime.getTime(); // 之后的作业下次处理
				try {
					enqueueJob(row);
				} catch (Throwable e) {
					// A failing row marks only that job as failed and the loop moves on to the
					// next row; the one exception is OutOfTaskQueueException.
					handleException(row, e);
				}
			}
			// Every row was due, so the next scan happens at the end of the window, at most about
			// 30 minutes later unless notify() brings it forward.
			return time.getTime();
		} finally {
			DbUtil.close(reader);
			DbUtil.close(cn, true);
		}
	}

	private static void handleException(DataRow row, Throwable e) {
		// A full task queue is rethrown, which ends the scan so that run() backs off; the job is
		// not marked failed and is picked up again later.
		if (e instanceof OutOfTaskQueueException) throw (OutOfTaskQueueException) e;
		long jobId = D.l(row.get("fid"));
		logger.warn("isc_job_loader_failed,id=" + jobId, e);
		JobState.setFailed(jobId, e);
	}

	private static void enqueueJob(DataRow row) throws SQLException {
		Job job = restoreJob(row);
		long jobId = D.l(row.get("fid"));
		if (JobState.CREATED.name().equals(row.get("fstate"))) {
			JobState.setReady(jobId);
		}
		String creator = D.s(row.get("fcreator"));
		// A job with no creator, or creator "0", runs under the current context; any other creator
		// gets a proxy context for that user.
		if (creator == null || "0".equals(creator)) {
			enqueueDirectly(jobId, job);
		} else {
			RequestContext ctx = ProxyUserUtil.createRequestContext(RequestContext.get(), creator);
			enqueueDirectly(jobId, job, ctx);
		}
	}

	private static Job restoreJob(DataRow row) {
		String type = (String) row.get("ftype");
		String title = (String) row.get("ftitle");
		String param = D.s(row.get("fparam_tag"));
		// fparam_tag takes precedence, and fparam is used only when the tag column is null.
		if (null == param) param = (String) row.get("fparam");
		return JobEngine.getFactory(type).restore(title, param);
	}
	
	/**
	 * Rebuilds a single job from its stored row by id, using the same factory lookup as the scan.
	 */
	static Job restore(long id) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "SELECT fid,fstate,ftype,ftitle,fparam,fparam_tag,fscheduled_time"
					+ " FROM t_isc_job_inst WHERE fid=?";
			DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			return restoreJob(data);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	static void enqueueDirectly(long jobId, Job job) {
		enqueueDirectly(jobId, job, RequestContext.get());
	}
	
	private static void enqueueDirectly(long jobId, Job job, RequestContext ctx) {
		// The account id always comes from the current context, even when ctx is a creator proxy,
		// so the proxy is tied to the loader's account.
		String account = RequestContext.get().getAccountId();
		if (job.isLightTask()) {
			LightTaskManager.submit(new LightJobProxy(account, jobId, job), ctx);
		} else {
			TaskManager.submit(new NormalJobProxy(account, jobId, job), ctx);
		}
	}
	
	/**
	 * Builds the same light or normal proxy as enqueueDirectly but submits it through
	 * ScheduleManager after the given delay, not straight to a task queue.
	 */
	static void reschedule(long jobId, Job job, int seconds) {
		String account = RequestContext.get().getAccountId();
		Task task;
		if (job.isLightTask()) {
			task = new LightJobProxy(account, jobId, job);
		} else {
			task = new NormalJobProxy(account, jobId, job);
		}
		ScheduleManager.submit(task, seconds);
	}
	
	/**
	 * Without force, only an earlier time is accepted, so several notifications keep the soonest
	 * one.
	 */
	private synchronized void innerNotify(long scheduledTime, boolean force) {
		if(scheduledTime < this.scheduledTime || force) {
			this.scheduledTime = scheduledTime;
		}
	}
	
	private String id = UUID.randomUUID().toString();
	
	
	/**
	 * The first scan of a new loader happens about 500 ms after it is created.
	 */
	private volatile long scheduledTime = System.currentTimeMillis() + 500;

	private int failedCount = 0;
	
	private static Log logger = LogFactory.getLog(JobProgress.class);
}
