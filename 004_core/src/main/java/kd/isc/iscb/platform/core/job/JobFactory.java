package kd.isc.iscb.platform.core.job;

/**
 * 作业工厂：按 t_isc_job_inst 中保存的标题和参数恢复作业，类名即作业类型
 */
public interface JobFactory {

	Job restore(String title, String param);
}
