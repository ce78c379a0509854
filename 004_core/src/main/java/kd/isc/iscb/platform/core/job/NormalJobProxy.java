package kd.isc.iscb.platform.core.job;

final class NormalJobProxy extends AbstractJobProxy {

	NormalJobProxy(String account, long jobId, Job job) {
		super(account, jobId, job);
	}
}
