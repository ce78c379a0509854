/*
 * Recomputes a local solution's reference-resource and main-resource entries from the main
 * resources listed in a JSON param. run loads each listed main resource and adds it to a
 * dependency graph through ExportDynamicObject.append. It then sorts the graph topologically and
 * rejects cycles. updateEntries merges the result into the solution's ref_resources entry,
 * rebuilds main_resources, updates res_count and package size, and saves the solution. completed
 * counts loaded main resources against total for progress.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class UpdateRefResourceJob implements Job {

	public static final UpdateRefResourceJobFactory FACTORY = new UpdateRefResourceJobFactory();
	private String param;
	private long id;
	private String title;
	private String current;
	/**
	 * Set in run to the number of main resources, before any are loaded.
	 */
	private volatile int total;
	private AtomicLong size = new AtomicLong(0L);
	private AtomicInteger completed = new AtomicInteger(0);

	public UpdateRefResourceJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String refreshProgress() {
		return current;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, completed.get(), current);
	}

	@Override
	public String getJobSummary() {
		return "总数：" + total + "个，" + "完成：" + completed + "个，";
	}

	@Override
	public long getOwnerId() {
		return Math.abs(Hash.mur64("UpdateRefResourceJob".getBytes(StandardCharsets.UTF_8)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// param is JSON with the solution id and a main_resources list of maps carrying
		// main_res_pk, main_res_type and main_res_number.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		List<Map<String, Object>> mainResources = (List<Map<String, Object>>) params.get("main_resources");
		this.id = D.l(params.get("id"));
		this.total = mainResources.size();
		Graph<DynamicObject> g = new Graph<>();
		List<DynamicObject> mainObjects = new ArrayList<>(mainResources.size());
		// 加载主资源
		for (Map<String, Object> main : mainResources) {
			// Checked once per main resource, so a cancel takes effect between loads, before the
			// graph is sorted.
			SignalManager.checkCancelSignal();
			String pk = D.s(main.get("main_res_pk"));
			String entity = D.s(main.get("main_res_type"));
			Object resPK = FileResourceUtil.parseResPK(pk, entity);
			// Every main resource must exist locally; the first missing one aborts the whole job
			// before anything is saved.
			if (!QueryServiceHelper.exists(entity, resPK)) {
				throw new KDBizException("实体" + entity + "对应的资源ID(" + resPK + ")不存在，不能更新其引用资源，请确保所有主资源在当前环境均存在，以便计算引用资源。");
			}
			DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
			mainObjects.add(o);
			current = o.getDataEntityType().getDisplayName().toString() + "(" + main.get("main_res_number") + ")";
			// Adds the object and its dependencies to the graph so that references are found
			// together with the main resources.
			ExportDynamicObject.append(g, o);
			completed.incrementAndGet();
		}
		// 补充依赖项，并按依赖关系进行拓扑排序
		List<DynamicObject> refResources = g.topSort();
		// topSort returns fewer nodes than the graph holds when a cycle exists; the
		// cross-references are then listed in the error.
		if (refResources.size() != g.getNodeCount()) {
			Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, refResources);
			throw new IscBizException("单据之间存在循环引用关系，不能导出！涉及的单据有：" + bills);
		}

		updateEntries(refResources,mainObjects);
	}

	/**
	 * 更新解决方案资源相关分录
	 */
	private void updateEntries(List<DynamicObject> refResources, List<DynamicObject> mainResources) {
		/** 主资源 **/
		List<DynamicObject> mainObject = SolutionUtil.getMainResources(refResources, mainResources);
		/** 引用资源 **/
		Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(refResources, mainResources);
		// 查找解决方案对象
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
		DynamicObjectCollection entries = solution.getDynamicObjectCollection("ref_resources");
		Iterator<DynamicObject> iterator = entries.iterator();
		// Existing entries whose key is still in dataMap are updated in place; the rest are
		// removed. Each matched key is taken out of the map, so it cannot match twice.
		while (iterator.hasNext()) {
			DynamicObject item = iterator.next();
			String resPk = D.s(item.get("ref_res_pk"));
			DynamicObject type = item.getDynamicObject("ref_res_type");
			String entity = type.getString("id");
			DynamicObject data = dataMap.remove(SolutionUtil.getFullKey(entity, resPk));
			if (data != null) {
				setEntryValue(item, data);
			} else {
				iterator.remove();
			}
		}
		// Whatever remains in dataMap had no existing entry and is appended as a new one, with its
		// type and primary key.
		for (DynamicObject data : dataMap.values()) {
			DynamicObject item = entries.addNew();
			String type = data.getDynamicObjectType().getName();
			setEntryValue(item, data);
			item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
			item.set("ref_res_pk", data.getPkValue());
		}
		// 主资源
		DynamicObjectCollection mainEntries = solution
				.getDynamicObjectCollection("main_resources");
		// Main entries are rebuilt from scratch rather than merged, unlike ref_resources.
		mainEntries.clear();
		for (DynamicObject data : mainObject) {
			DynamicObject item = mainEntries.addNew();
			String type = data.getDynamicObjectType().getName();
			setMainEntryValue(item, data);
			item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
			item.set("main_res_pk", data.getPkValue());
		}
		// 引用资源+主资源
		solution.set("res_count", mainResources.size() + entries.size());
		// 评估包大小
		SolutionUtil.evalPackageSize(solution);
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}

	private void setEntryValue(DynamicObject item, DynamicObject data) {
		item.set("ref_res_number", data.getString("number"));
		item.set("ref_res_name", data.getString("name"));
		item.set("ref_res_time", D.t(System.currentTimeMillis()));
		// The stored content is the object's map form with import markers, so its JSON length
		// becomes ref_res_size.
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		item.set("ref_res_content_tag", content);
		item.set("ref_res_size", content.length());
		item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		size.addAndGet(content.length());
	}
	
	/**
	 * Mirrors setEntryValue for the main_resources entry fields.
	 */
	private void setMainEntryValue(DynamicObject item, DynamicObject data) {
		item.set("main_res_number", data.getString("number"));
		item.set("main_res_name", data.getString("name"));
		item.set("main_res_time", D.t(System.currentTimeMillis()));
		Map<String, Object> map = DynamicObjectUtil.object2Map(data);
		map.put("$id", data.getPkValue());
		map.put("$entityname", data.getDynamicObjectType().getName());
		map.put("$isref", Boolean.FALSE);
		String content = Json.toString(map);
		item.set("main_res_content_tag", content);
		item.set("main_res_size", content.length());
		item.set("main_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
		size.addAndGet(content.length());
	}
}
