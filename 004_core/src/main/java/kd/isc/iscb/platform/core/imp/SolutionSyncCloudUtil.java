package kd.isc.iscb.platform.core.imp;

import java.util.List;

public class SolutionSyncCloudUtil {

    public static void uploadSolutionDownLoadInfo(List<Long> solutionIds) {
        throw new UnsupportedOperationException("[tasks]");
    }
}
