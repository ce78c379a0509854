/*
 * Downloads one solution package from the cloud by the id held in param and imports it together
 * with the resource lists returned for it. updateSolution queries by id, takes the first result
 * and either imports it or marks it omitted. The flags success and omitted, together with current,
 * drive the summary. Any exception is logged and rethrown as IscBizException, so the job fails
 * instead of counting failures.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 从云端下载方案。
 */
public class UpdateResourceListJob implements Job {

    private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);

    public static final JobFactory FACTORY = new UpdateResourceListJobFactory();

    private final String param;
    private final String title;

    public UpdateResourceListJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * Both flags stay false when the cloud returns nothing, which makes the summary say the
     * package has no resource in the cloud.
     */
    private boolean success = false;
    private boolean omitted = false;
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
        // current holds the solution name only once the first query has returned.
        return "正在更新方案包：" + current;
    }
    
    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        if (success) {
            sb.append("更新成功：").append(current);
        } else if (omitted) {
            sb.append("方案包[").append(current).append("]已忽略\n").append("云端方案版本号小于或等于本地版本号。");
        } else {
            sb.append("云端没有您选中的方案包资源");
        }
        return sb.toString();
    }

    @Override
    public void run() {
        updateSolution();
    }

    /**
     * 更新选中的方案包。
     */
    private void updateSolution() {
        try {
            // param is appended directly as the id query value.
            String api = "kapi/v2/kdec/iscb/isc_solution_center/query_resources_by_id?id=" + param;
            List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(api, null);
            // No result is not an error: the job ends with both flags false.
            if (solutions.isEmpty()) {
                return;
            }
            // Only the first result is used, even if several come back.
            Map<String, Object> solution = solutions.get(0);
            current = D.s(solution.get("name"));
            if (!SolutionUtil.isOmitted(solution)) {
                saveSolution(solution);
                success = true;
            } else {
                // An omitted solution is not imported; the summary gives the cloud version being
                // less than or equal to the local one as the reason.
                omitted = true;
            }
        } catch (Exception e) {
            String message = "更新云端解决方案[" + param + "]失败。原因是：" + StringUtil.getCascadeMessage(e);
            LOGGER.error(message, e);
            throw new IscBizException(message, e);
        }
    }
    
    private void saveSolution(Map<String, Object> solution) {
        uploadLogo(solution);
        preHandleData(solution);
        ImportDynamicObject.innerImport(Json.toString(solution));
    }

    /**
     * 上传logo。
     */
    private void uploadLogo(Map<String, Object> solution) {
        String logo = D.s(solution.get("logo"));
        if (StringUtils.isNotBlank(logo)) {
            solution.put("logo", SolutionResourceUtil.uploadLogoToFileServer(logo));
        }
    }

    /**
     * 预处理方案。
     */
    private void preHandleData(Map<String, Object> solution) {

        solution.put("$id", D.l(solution.get("id")));
        solution.put("$entityname", "isc_solution_center_m");
        solution.put("$isref", false);
    }
}
