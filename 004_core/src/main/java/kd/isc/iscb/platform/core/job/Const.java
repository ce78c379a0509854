package kd.isc.iscb.platform.core.job;

/**
 * 作业中心常量
 */
interface Const {

	/** 运行中的作业超过此秒数未更新心跳（进度每约21秒写一次）即视为被中断 */
	int HEARTBEAT_TIMEOUT = 5 * 60;

	/** 已结束作业的保留天数 */
	int KEEP_DAYS = 30;

	/** 作业参数不超过此长度时存入 fparam_tag，否则存入 fparam */
	int PARAM_TAG_SIZE = 255;

	/** 作业在本服务器不可执行时，再次尝试的间隔秒数 */
	int RETRY_INTERVAL = 60;
}
