/*
 * Limits how many jobs that share a mutex id may run at once on this server, with a separate set
 * of mutexes for each account. require() claims a slot for a job proxy and release() gives it
 * back. A job refused because every slot is busy waits in that mutex's queue and is resubmitted to
 * the task managers when a slot frees up or the quota rises. refresh() applies quota settings. A
 * quota of zero refuses new jobs and also drops the jobs already waiting. An account's mutex map
 * is created lazily, either empty or filled through JobMutexLoader.
 */
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

/** 作业互斥量
 * - 分配到此任务的服务器上，填写个数，0：此机器在此互斥量下的等待作业全部取消
 */
public class JobMutex {
	
	private long mutexId; // 互斥量，标识符
	private int maxThreads; // 分配线程数
	private IdentityHashMap<AbstractJobProxy, Boolean> runningJobs; // 本机运行中的作业
	/**
	 * Re-putting a job id that is already waiting replaces its proxy but keeps its place in the
	 * queue.
	 */
	private LinkedHashMap<String, AbstractJobProxy> waitingJobs; // 有序，按作业id去重

	private JobMutex(long mutexId, int maxThreads) {
		this.mutexId = mutexId;
		this.maxThreads = Math.max(0, maxThreads);
		this.runningJobs = new IdentityHashMap<>(128);
		this.waitingJobs = new LinkedHashMap<String, AbstractJobProxy>();
	}
	
	// 放入作业，设置标识为 true（运行中），如果已配置0，则不可放入
	private synchronized boolean push(AbstractJobProxy job) {
		// A zero quota refuses the job without queueing it.
		if (maxThreads == 0)
			return false;
		if (runningJobs.size() >= maxThreads) {
			waitingJobs.put(job.getId(), job);
			return false;
		}
		runningJobs.put(job, true);
		return true;
	}

	// 移除运行作业：执行作业后
	private synchronized void pop(AbstractJobProxy job) {
		runningJobs.remove(job);
		notifyWaitingJobs();
	}

	private synchronized void setMaxThreads(int maxThreads) {
		this.maxThreads = Math.max(0, maxThreads);

		notifyWaitingJobs();
	}

	/**
	 * Resubmits waiting jobs for each free slot. For example, a quota of 3 with 1 running job
	 * resubmits up to 2 of them. Resubmitted jobs are not counted as running here and must claim a
	 * slot again through require. With a quota of zero, the waiting jobs are discarded and not
	 * resubmitted.
	 */
	private synchronized void notifyWaitingJobs() {
		if (maxThreads == 0) {
			waitingJobs.clear();
		} else {
			for (int i = runningJobs.size(), j = maxThreads; i < j; i++) {
				if (!waitingJobs.isEmpty()) 
					resubmit(removeFirst());
			}
		}
	}

	private static void resubmit(AbstractJobProxy job) {
		if (job instanceof LightTask) {
			LightTaskManager.submit((LightTask)job);
		} else {
			TaskManager.submit(job);
		}
	}

	/**
	 * The caller must check that the queue is not empty, because it.next() throws on an empty map.
	 */
	private synchronized AbstractJobProxy removeFirst() {
		Iterator<Map.Entry<String, AbstractJobProxy>> it = waitingJobs.entrySet().iterator();
		AbstractJobProxy next = it.next().getValue();
		it.remove();
		return next;
	}
	
	@Override
	public String toString() {
		return String.valueOf(mutexId);
	}
	
	/**
	 * The proxy id is parsed as a long job id, and every entry is reported as RUNNING.
	 */
	public synchronized List<JobInfo> getRunningJobs() {
		List<JobInfo> jobs = new ArrayList<>(runningJobs.size());
		for (AbstractJobProxy proxy : runningJobs.keySet()) {
			Job job = proxy.getJob();
			jobs.add(new JobInfo(D.l(proxy.getId()), JobState.RUNNING, job.getTitle(), job.getFactory()));
		}
		return jobs;
	}
	
	/**
	 * 更新线程数
	 * mutexQuotaMap: 作业互斥量和线程数的对应，key:互斥量，值：线程数
	 * mutexMap: 互斥量和互斥量任务列表的对应
	 */
	public static void refresh(Map<Long, Integer> mutexQuotaMap) {
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();

		refreshMutexMap(mutexQuotaMap, mutexMap);
	}

	/**
	 * 从 互斥组 释放 作业，并唤醒等待的作业
	 */
	static void release(AbstractJobProxy job) {
		// Jobs without a positive mutex id never took a slot, so there is nothing to free.
		if (job.getMutex() <= 0)
			return;

		// Uses getOrNewMutexMap, not the loader, so releasing after clear() finds no mutex and
		// does nothing.
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();

		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex != null)
			mutex.pop(job);
	}
	
	/**
	 * 加入 互斥组
	 * - 作业无互斥量，不用判断，可执行
	 * - 未购买许可，不用判断，可执行
	 * - 互斥组未配置，可执行
	 * - 根据线程配置，线程全忙，等待，否则，可执行
	 */
	static boolean require(AbstractJobProxy job) {
		if (job.getMutex() <= 0)
			return true;
		// While the tenant holds no licenses, the mutex limits are not applied at all.
		if (LicenseCache.getTenant().getTotalLicenseCount() == 0)
			return true;// 未购买许可

		Map<Long, JobMutex> mutexMap = getOrLoadMutexMap();

		JobMutex mutex = mutexMap.get(job.getMutex());
		// A mutex id with no configuration does not limit the job.
		if (mutex == null)
			return true;
		return mutex.push(job);
	}

	/**
	 * 作业是否在此服务器上可以执行
	 * - 无互斥量，可执行
	 * - 无配置，可执行
	 * - 已配：无线程，不可执行，有线程，可执行
	 * 所有互斥量是否在此服务器上可以执行
	 * - 只要有一个可执行，就可行
	 */
	static boolean isExecutableOnThisServer(Job job) {
		long mutexKey = job.getMutex();
		if (mutexKey <= 0)
			return true;

		return isExecutableOnThisServer(mutexKey);
	}

	private static boolean isExecutableOnThisServer(long mutexId) {
		JobMutex mutex = getOrLoadMutexMap().get(mutexId);
		return mutex == null
				|| mutex.maxThreads > 0;
	}

	/**
	 * Returns true as soon as one id is unconfigured or has threads. An empty set returns false.
	 */
	static boolean isExecutableOnThisServer(Set<Long> jobMutexIds) {
		Map<Long, JobMutex> map = getOrLoadMutexMap();
		for (Long mutexId : jobMutexIds) {
			JobMutex mutex = map.get(mutexId);
			if (mutex == null || mutex.maxThreads > 0)
				return true;
		}
		return false;
	}

	/**
	 * 按配置更新：新增的互斥量创建，已有的更新线程数
	 */
	private static void refreshMutexMap(Map<Long, Integer> mutexQuotaMap, Map<Long, JobMutex> mutexMap) {
		// Only ids present in the quota map are created or updated. Mutexes missing from it keep
		// their previous quota.
		for (Map.Entry<Long, Integer> e: mutexQuotaMap.entrySet()) {
			Long mutexId = e.getKey();
			int maxThreads = e.getValue();

			JobMutex mutex = mutexMap.get(mutexId);
			if (mutex == null) {
				// putIfAbsent keeps an instance that another thread created at the same time.
				mutexMap.putIfAbsent(mutexId, new JobMutex(mutexId, maxThreads));
			} else {
				mutex.setMaxThreads(maxThreads);
			}
		}
	}

	/*
	 * Map<Long, JobMutex> 
	 * key 互斥量Id
	 */
	private static Map<Long, JobMutex> getOrNewMutexMap() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			// Reading the map back after putIfAbsent returns whichever map won a concurrent
			// creation.
			mutexes.putIfAbsent(key, new ConcurrentHashMap<Long, JobMutex>(64));
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	/**
	 * 获取或加载互斥量配置信息
	 */
	private static Map<Long, JobMutex> getOrLoadMutexMap() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		if (mutexMap == null) {
			// The first lookup for an account runs JobMutexLoader, which is expected to fill
			// mutexes for this account.
			new JobMutexLoader().run();
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	/**
	 * 清除当前账套的互斥量，并重新提交所有等待的作业
	 */
	public static void clear() {
		// Only waiting jobs are resubmitted. Running jobs keep going, and their later release()
		// finds no mutex.
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> map = mutexes.remove(key);
		if (map != null) {
			for (JobMutex m: map.values()) {
				for (AbstractJobProxy job: m.waitingJobs.values()) {
					resubmit(job);
				}
			}
		}
	}

	/*
	 * key: 账套Id
	 * value: 互斥量Id -> 作业互斥量
	 */
	private final static Map<String, Map<Long, JobMutex>> mutexes = new ConcurrentHashMap<String, Map<Long, JobMutex>>(128);
	
}
