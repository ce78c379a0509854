package kd.isc.iscb.platform.core.job;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 在任务线程中执行作业：检查互斥量，置为运行中，登记进度，执行后保存结果或失败原因
 */
public abstract class AbstractJobProxy implements Task {

	private static Log logger = LogFactory.getLog(AbstractJobProxy.class);

	private final String account;
	private final long jobId;
	private final Job job;

	AbstractJobProxy(String account, long jobId, Job job) {
		this.account = account;
		this.jobId = jobId;
		this.job = job;
	}

	@Override
	public String getId() {
		return String.valueOf(jobId);
	}

	public Job getJob() {
		return job;
	}

	public long getMutex() {
		return job.getMutex();
	}

	@Override
	public void run() {
		if (!JobMutex.isExecutableOnThisServer(job)) {
			JobLoader.reschedule(jobId, job, Const.RETRY_INTERVAL);
			return;
		}
		// 互斥组线程已满时，作业在互斥组中排队，释放时重新提交
		if (!JobMutex.require(this)) {
			JobState.setWaiting(jobId);
			return;
		}
		try {
			if (JobState.setRunning(jobId)) {
				execute();
			}
		} finally {
			JobMutex.release(this);
		}
	}

	private void execute() {
		JobProgress.regRunning(jobId, job);
		try {
			TraceStack.traceJob(jobId, job.getTitle(), new TraceTask() {
				@Override
				public void run() {
					job.run();
				}
			});
			JobState.setCompleted(jobId, job.getJobSummary());
		} catch (Throwable e) {
			logger.warn("isc_job_failed, account=" + account + ", id=" + jobId + ", title=" + job.getTitle(), e);
			JobState.setFailed(jobId, e);
		} finally {
			JobProgress.unregRunning(jobId);
		}
	}
}
