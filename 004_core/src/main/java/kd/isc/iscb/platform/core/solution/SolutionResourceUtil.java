package kd.isc.iscb.platform.core.solution;

import java.util.Map;

public class SolutionResourceUtil {
    /**
     * Drops the fields of a cloud solution detail that are not saved locally.
     */
    public static void removeUnnecessaryFields(Map<String, Object> solution) {
        throw new UnsupportedOperationException("[tasks]");
    }

    /**
     * Stores the logo of a cloud solution on the file server and returns its local path.
     */
    public static String uploadLogoToFileServer(String logo) {
        throw new UnsupportedOperationException("[tasks]");
    }
}
