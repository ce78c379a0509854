package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;

/**
 * 历史作业清理器：每小时删除结束超过保留天数的作业
 */
final class JobCleaner implements Task, Const {

	private static final int INTERVAL = 60 * 60;

	private String id = UUID.randomUUID().toString();

	private static Log logger = LogFactory.getLog(JobCleaner.class);

	@Override
	public void run() {
		try {
			if (JobEngine.isMaster()) {
				long time = System.currentTimeMillis() - KEEP_DAYS * 24 * 3600 * 1000L;
				JobState.update("DELETE FROM t_isc_job_inst WHERE fstate IN ('COMPLETED','FAILED') AND fend_time<?",
						new Timestamp(time));
			}
		} catch (Throwable e) {
			logger.warn("isc_job_cleaner_failed", e);
		} finally {
			ScheduleManager.submit(this, INTERVAL);
		}
	}

	@Override
	public String getId() {
		return id;
	}
}
