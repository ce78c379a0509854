package kd.isc.iscb.platform.core.imp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;

public class SolutionSyncCloudUtil {

    /**
     * Reports the downloaded solutions to the cloud, with the account and tenant that downloaded them.
     */
    public static void uploadSolutionDownLoadInfo(List<Long> solutionIds) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("ids", solutionIds);
        body.put("account_id", RequestContext.get().getAccountId());
        body.put("tenant_id", RequestContext.get().getTenantId());
        PublicResourceUtil.postByJson("kapi/v2/kdec/iscb/isc_solution_center/upload_download_info", body);
    }
}
