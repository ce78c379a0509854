/*
 * Tracks the jobs running in this JVM for each account and publishes their progress. regRunning
 * and unregRunning record or drop a job together with the calling thread. A per-account daemon
 * task, rescheduled with delay 3, copies each job's real-time progress into the ISCB app cache,
 * and on every seventh run it saves the job's refreshed progress through JobState.
 * getProgress(long) reads the cached value back, and dumpStackTrace saves a stack dump of the
 * thread recorded for a running job.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.server.ThreadDump;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.Pair;

public final class JobProgress implements DaemonTask {
	
	/**
	 * Integer division gives 7, so database writes happen on every seventh run of the progress
	 * task.
	 */
	protected static final int REFRESH_INTERVAL = 21 / 3;

	private String id = UUID.randomUUID().toString(); // 不是作业id
	private Map<Long, Pair<Job, Thread>> jobs = new ConcurrentHashMap<>(); // 正在执行的作业列表，可并发，jobId，作业，运行的线程
	private int count;
	
	private static final ReadLockFreeMap<String, JobProgress> tasks = new ReadLockFreeMap<>();
	
	static void regRunning(long id, Job job) {
		JobProgress progress = getProgress();
		progress.put(id, job);
	}

	static void unregRunning(long id) {
		JobProgress progress = getProgress();
		progress.remove(id);
	}
	
	private static JobProgress getProgress() {
		String key = RequestContext.get().getAccountId();
		JobProgress progress = tasks.get(key);
		if (progress == null) {
			JobProgress tmp = new JobProgress();
			progress = tasks.putIfAbsent(key, tmp);
			// Only the thread whose instance was stored starts the daemon task, so each account
			// polls once.
			if (tmp == progress) ScheduleManager.submit(progress, 3);
		}
		return progress;
	}
	
	private void put(long id, Job job) {
		// Records the current thread so that dumpStackTrace can later dump the thread running the
		// job.
		jobs.put(id, new Pair<>(job, Thread.currentThread()));
	}
	
	private void remove(long id) {
		jobs.remove(id);
		// Dropping the cache entry makes getProgress(long) return null once the job has finished.
		cache.remove(getCacheKey(id));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		try {
			// 将执行中作业的当前进度放到缓存，并定期写入数据库
			boolean refreshJobState = ++count % REFRESH_INTERVAL == 0;
			for (Map.Entry<Long, Pair<Job, Thread>> e : jobs.entrySet()) {
				refreshProgress(e, refreshJobState);
			}
		} catch (Throwable e) {
			logger.warn("job_progress_failed", e);
		} finally {
			// Resubmitting in finally keeps the polling alive even when a pass throws.
			ScheduleManager.submit(this, 3);
		}
	}

	private void refreshProgress(Map.Entry<Long, Pair<Job, Thread>> e, boolean refreshJobState) {
		long jobId = e.getKey();
		Job job = e.getValue().getA();
		try {
			Job.Progress progress = job.getRealtimeProgress(); // 实时
			if (progress != null) {
				// 实时进度只放进缓存
				cache.put(getCacheKey(jobId), progress.toString());
			}
			if (refreshJobState) { // 定期写入数据库
				JobState.setProgress(jobId, job.refreshProgress());
			}
		} catch (Throwable err) {
			// An error on one job is logged and does not stop the others in the same pass.
			logger.warn("job_progress_failed, id=" + jobId + ", title=" + job.getTitle(), err);
		}
	}

	private static String getCacheKey(long jobId) {
		return String.valueOf(jobId);
	}
	
	/**
	 * Returns null when no real-time progress has been cached for the job.
	 */
	static Job.Progress getProgress(long jobId) {
		String json = cache.get(getCacheKey(jobId), String.class);
		if (json == null) return null;
		return Job.Progress.restore(json);
	}
	
	public static boolean dumpStackTrace(long jobId) {
		// Looks only at the current account's tracker in this JVM and returns false when the job
		// is not running there.
		Pair<Job, Thread> p = getProgress().jobs.get(jobId);
		if (p == null) return false;
		String stackTrace = ThreadDump.dump(p.getB());
		JobState.saveStackTrace(jobId, stackTrace);
		return true;
	}

	private static Log logger = LogFactory.getLog(JobProgress.class);
	private static final IAppCache cache = AppCache.get("ISCB");
	
}
