package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 作业状态：CREATED -> READY -> (WAITING) -> RUNNING -> COMPLETED | FAILED，保存在 t_isc_job_inst
 */
public enum JobState {

	CREATED, READY, WAITING, RUNNING, COMPLETED, FAILED;

	static void setReady(long id) {
		update("UPDATE t_isc_job_inst SET fstate='READY' WHERE fid=? AND fstate='CREATED'", id);
	}

	static void setWaiting(long id) {
		update("UPDATE t_isc_job_inst SET fstate='WAITING' WHERE fid=? AND fstate IN ('CREATED','READY')", id);
	}

	/**
	 * 只有尚未开始的作业才能进入运行，重复入队的同一作业只执行一次
	 */
	static boolean setRunning(long id) {
		Timestamp now = now();
		return update("UPDATE t_isc_job_inst SET fstate='RUNNING', fstart_time=?, fheartbeat=? WHERE fid=? AND fstate IN ('CREATED','READY','WAITING')",
				now, now, id) > 0;
	}

	static void setCompleted(long id, String summary) {
		update("UPDATE t_isc_job_inst SET fstate='COMPLETED', fend_time=?, fsummary=? WHERE fid=?",
				now(), StringUtil.trim(summary, 2000), id);
	}

	static void setFailed(long id, Throwable e) {
		update("UPDATE t_isc_job_inst SET fstate='FAILED', fend_time=?, ferror=? WHERE fid=?",
				now(), StringUtil.trim(StringUtil.getCascadeMessage(e), 2000), id);
	}

	static void setProgress(long id, String progress) {
		update("UPDATE t_isc_job_inst SET fprogress=?, fheartbeat=? WHERE fid=? AND fstate='RUNNING'",
				StringUtil.trim(progress, 2000), now(), id);
	}

	static void saveStackTrace(long id, String stackTrace) {
		update("UPDATE t_isc_job_inst SET fstack_trace=? WHERE fid=?", stackTrace, id);
	}

	/**
	 * 心跳超时的运行中作业（其服务器已停止）重置为就绪，立即重新加载
	 */
	static boolean resetInterruptedJobs() {
		long now = System.currentTimeMillis();
		return update("UPDATE t_isc_job_inst SET fstate='READY', fscheduled_time=? WHERE fstate='RUNNING' AND fheartbeat<?",
				new Timestamp(now), new Timestamp(now - Const.HEARTBEAT_TIMEOUT * 1000L)) > 0;
	}

	static int update(String sql, Object... params) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, Arrays.asList(params), null);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
