/*
 * Resets interrupted jobs on a fixed interval, and only on the master node. When any job was
 * reset, it asks the account's JobLoader to scan right away so those jobs are queued again.
 */
package kd.isc.iscb.platform.core.job;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 *	中断作业监控器，定期重置被中断的作业
 */
final class JobMonitor implements Task, Const {

	protected static final int INTERVAL = 10 * 60;

	@Override
	public void run() {
		if (JobEngine.isMaster()) {
			resetInterruptedJobs();
		}
		// The monitor resubmits itself on every node, so if mastership moves to another node, that
		// node starts the resets without a restart.
		ScheduleManager.submit(this, INTERVAL);
	}
	
	private void resetInterruptedJobs() {
		try {
			// notify() with the current time makes the loader's next one-tick check start a scan
			// at once.
			if (JobState.resetInterruptedJobs()) {
				JobLoader.notify(System.currentTimeMillis());
			}
		} catch (Throwable e) {
			logger.warn("isc_job_monitor_failed", e);
		}
	}

	@Override
	public String getId() {
		return id;
	}
	
	private String id = UUID.randomUUID().toString();
	
	private static Log logger = LogFactory.getLog(JobProgress.class);

}
