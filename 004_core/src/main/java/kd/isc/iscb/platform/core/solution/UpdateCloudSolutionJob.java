/*
 * Downloads solution categories, solution domains and solutions from the cloud public-resource API
 * and saves them into the local solution entities. run picks one of two paths from param. With
 * "update_solution_list" it pages through the solution list and imports each solution without its
 * resources. With any other value it treats param as an API path, loads each solution's resource
 * lists and imports them, then reports the ids it saved back to the cloud. The counters and
 * current are written by the loops and read through the progress and summary methods.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 从云端下载方案。
 */
public class UpdateCloudSolutionJob implements Job {
	
	private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);
	
	public static final UpdateCloudSolutionJobFactory FACTORY = new UpdateCloudSolutionJobFactory();

	private final String param;
	private final String title;

	public UpdateCloudSolutionJob(String title, String param) {
		this.title = title;
		this.param = param;
	}
	
	/**
	 * Progress denominator; nothing in this class assigns it after this initializer, so
	 * getRealtimeProgress always reports 10000 as the total.
	 */
	private volatile int total = 10000;
	private final AtomicInteger success = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);
	private final AtomicInteger omitted = new AtomicInteger(0);
	private String current;
	
	@Override
	public String getParam() {
		return this.param;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public String refreshProgress() {
		return current;
	}
	
	@Override
	public long getOwnerId() {
		// Hashes a fixed string, so every instance of this job returns the same owner id.
		return Math.abs(Hash.mur64("UpdateCloudSolutionJob".getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		// Omitted solutions count as completed, so with 5 successes, 1 failure and 2 omissions the
		// progress shows 8 done.
		int completed = success.get() + failed.get() + omitted.get();
		return new Job.Progress(total, completed, current);
	}
	
	@Override
	public String getJobSummary() {
		// Success is always shown, while failed and omitted appear only when above zero, e.g.
		// "成功：3；失败：1".
		StringBuilder sb = new StringBuilder();
		sb.append("成功：").append(success);
		if (failed.get() > 0) {
			sb.append("；失败：").append(failed);
		}
		if (omitted.get() > 0) {
			sb.append("；忽略：").append(omitted).append("，云端方案版本号小于或等于本地版本号。");
		}
		return sb.toString();
	}
	
	@Override
	public void run() {
		// Both paths refresh categories first, so a solution saved afterwards can refer to a
		// category that already exists locally.
		if (param.equals("update_solution_list")) {
			updateSolutionCategory();
			updateSolution();
		} else {
			updateSolutionCategory();
			updateSolutionDomain();

			// Here param itself is the API path that returns the solutions to download.
			List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(param, null);
			newSaveSolution(solutionList);
		}
	}
	
	private void updateSolutionCategory() {
		String api = "kapi/v2/kdec/iscb/isc_solution_category/query_solution_category_list";
		List<Map<String, Object>> solutionCategoryList = PublicResourceUtil.queryListByGet(api, null);
		// 解决方案更新
		DynamicObject[] saveData = new DynamicObject[solutionCategoryList.size()];
		for (int i = 0; i < solutionCategoryList.size(); i++) {
			Map<String, Object> item = solutionCategoryList.get(i);
			// A parent_id of "0" marks a root node, so the parent is cleared to an empty value
			// instead of pointing at a record with id 0.
			if ("0".equals(item.get("parent_id"))) {
				item.put("parent", "");
			}
			saveData[i] = DynamicObjectUtil.map2Object("isc_solution_category", item);
		}
		// All items are mapped first and then saved in one batch; an empty cloud list leads to a
		// batch of zero objects.
		ConnectorUtil.doBatchAction(saveData, "save");
	}
	
	private void updateSolutionDomain() {
		String api = "kapi/v2/kdec/iscb/isc_solution_domain/query_solution_domain_list";
		List<Map<String, Object>> solutionDomainList = PublicResourceUtil.queryListByGet(api, null);
		// 解决方案更新
		DynamicObject[] saveData = new DynamicObject[solutionDomainList.size()];
		for (int i = 0; i < solutionDomainList.size(); i++) {
			Map<String, Object> item = solutionDomainList.get(i);
			if ("0".equals(item.get("parent_id"))) {
				item.put("parent", "");
			}
			saveData[i] = DynamicObjectUtil.map2Object("isc_solution_domain", item);
		}
		ConnectorUtil.doBatchAction(saveData, "save");
	}

	/**
	 * 更新方案列表。
	 */
	private void updateSolution() {
		String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list";
		int pageNo = 1;
		List<Map<String, Object>> list = querySolutionByPage(api, pageNo);
		
		// Paging stops only at an empty page, so with N non-empty pages there are N+1 requests.
		while (list.size() != 0) {
			saveSolution(list);
			pageNo ++;
			list = querySolutionByPage(api, pageNo);
		}
	}
	
	private void saveSolution(List<Map<String, Object>> solutions) {
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
			current = "云资源更新：解决方案（" + name + ")";
			// Each solution has its own try block, so one failure is counted and logged and the
			// loop carries on with the next solution.
			try {
				// Omitted solutions are never imported; the summary explains them as cloud version
				// less than or equal to local version.
				if (SolutionUtil.isOmitted(solution)) {
					omitted.incrementAndGet();
					continue;
				}
				saveSolution(solution);
				success.incrementAndGet();
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}
	}
	
	/**
	 * 分页查询方案信息。
	 */
	private static List<Map<String, Object>> querySolutionByPage(String api, int pageNo) {
		Map<String, Object> param = new HashMap<>(2);
		param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
		param.put("pageNo", pageNo);
		return PublicResourceUtil.queryListByGet(api, param);
	}
	
	/**
	 * The logo is replaced before preprocessing and import, so the imported record holds the value
	 * returned by the file-server upload.
	 */
	private void saveSolution(Map<String, Object> solution) {
		uploadLogo(solution);
		preHandleData(solution);
		ImportDynamicObject.innerImport(Json.toString(solution));
	}

	/**
	 * 下载完成后保存方案，方案的资源也需要下载资源列表
	 */
	private void newSaveSolution(List<Map<String, Object>> solutions) {
		List<Long> solutionIds = new ArrayList<>(solutions.size());
		for (Map<String, Object> solution : solutions) {
			Object name = solution.get("name");
			current = "云资源更新：解决方案（" + name + ")";
			try {
				if (SolutionUtil.isOmitted(solution)) {
					omitted.incrementAndGet();
					continue;
				}
				saveSolutionAndResource(solution);
				success.incrementAndGet();
				// An id is recorded only after the import succeeds, so omitted and failed
				// solutions are left out of the download report.
				solutionIds.add(D.l(solution.get("id")));
			} catch (Exception e) {
				failed.incrementAndGet();
				LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
			}
		}
		// Runs once after the loop, even when the list is empty.
		SolutionSyncCloudUtil.uploadSolutionDownLoadInfo(solutionIds);
	}

	private void saveSolutionAndResource(Map<String, Object> solution) {
		uploadLogo(solution);
		setResource(solution);
		ImportDynamicObject.innerImport(Json.toString(solution));
	}

	/**
	 * Adds the import markers and fills main_resources and ref_resources from the load_solution
	 * detail for this id. It throws KDBizException when the detail is missing, when more than one
	 * detail comes back, or when the main resource list is empty, and newSaveSolution counts that
	 * solution as failed.
	 */
	private void setResource(Map<String, Object> solution) {
		long id = D.l(solution.get("id"));
		solution.put("$id", id);
		solution.put("$entityname", "isc_solution_center_m");
		solution.put("$isref", false);
		Map<String, Object> params = new LinkedHashMap<>(1);
		params.put("id", id);
		List<Map<String, Object>> list = PublicResourceUtil.queryListByGet("kapi/v2/kdec/iscb/isc_solution_center/load_solution", params);
		if (CollectionUtils.isEmpty(list)) {
			throw new KDBizException("根据条件" + params + "未能获取解决方案详情，无法下载资源列表。");
		}
		if (list.size() > 1) {
			throw new KDBizException("根据条件" + params + "获取到多个解决方案详情，请检查过滤条件是否正确。");
		}
		Map<String, Object> solutionResource = list.get(0);
		//去除不需要保存的无关字段
		SolutionResourceUtil.removeUnnecessaryFields(solutionResource);
		// Converts the detail to an entity object only to read main_resources as a collection for
		// the emptiness check.
		DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_center_m", solutionResource);
		DynamicObjectCollection mainResources = object.getDynamicObjectCollection("main_resources");
		if (mainResources.isEmpty()) {
			throw new KDBizException("该方案云端资源列表为空不支持下载，请查阅详细信息并咨询对应项目组获取支持。");
		}
		// The raw map values are copied, not the converted object, because the solution is
		// imported from its JSON form.
		solution.put("main_resources", solutionResource.get("main_resources"));
		solution.put("ref_resources", solutionResource.get("ref_resources"));
	}

	/**
	 * 上传logo。
	 */
	private void uploadLogo(Map<String, Object> solution) {
		// A blank or missing logo is left unchanged, and nothing is uploaded.
		String logo = D.s(solution.get("logo"));
		if (StringUtils.isNotBlank(logo)) {
			solution.put("logo", SolutionResourceUtil.uploadLogoToFileServer(logo));
		}
	}
	
	/**
	 * 预处理方案。
	 */
	private void preHandleData(Map<String, Object> solution) {
		// Empty resource lists make this path import only the solution header, unlike
		// saveSolutionAndResource.
		solution.put("main_resources", Collections.emptyList());
		solution.put("ref_resources", Collections.emptyList());
		
		// $id, $entityname and $isref tell innerImport which entity and key the JSON belongs to.
		solution.put("$id", D.l(solution.get("id")));
		solution.put("$entityname", "isc_solution_center_m");
		solution.put("$isref", false);
	}

}
