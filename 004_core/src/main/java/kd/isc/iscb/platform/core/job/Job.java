package kd.isc.iscb.platform.core.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 作业中心的作业：由其 JobFactory 按标题和参数恢复，在作业中心的线程中执行
 */
public interface Job extends Runnable {

	String getTitle();

	String getParam();

	JobFactory getFactory();

	/**
	 * 作业结束时保存的执行结果
	 */
	String getJobSummary();

	default long getOwnerId() {
		return 0;
	}

	default Progress getRealtimeProgress() {
		return null;
	}

	/**
	 * 定期写入数据库的进度文本
	 */
	default String refreshProgress() {
		Progress p = getRealtimeProgress();
		return p == null ? null : p.message;
	}

	default boolean isLightTask() {
		return false;
	}

	/**
	 * 作业互斥量，0 表示无互斥
	 */
	default long getMutex() {
		return 0;
	}

	class Progress {

		private final int total;
		private final int completed;
		private final String message;

		public Progress(int total, int completed, String message) {
			this.total = total;
			this.completed = completed;
			this.message = message;
		}

		@Override
		public String toString() {
			JSONObject json = new JSONObject();
			json.put("total", total);
			json.put("completed", completed);
			json.put("message", message);
			return json.toJSONString();
		}

		public static Progress restore(String json) {
			JSONObject o = JSON.parseObject(json);
			return new Progress(o.getIntValue("total"), o.getIntValue("completed"), o.getString("message"));
		}
	}
}
