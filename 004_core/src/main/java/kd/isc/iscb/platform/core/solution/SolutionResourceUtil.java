package kd.isc.iscb.platform.core.solution;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.except.IscBizException;

public class SolutionResourceUtil {
    /**
     * Drops the fields of a cloud solution detail that are not saved locally: those the solution
     * entity lacks, and the cloud's ids of the resource rows (they get local ones).
     */
    @SuppressWarnings("unchecked")
    public static void removeUnnecessaryFields(Map<String, Object> solution) {
        DataEntityPropertyCollection fields = EntityMetadataCache.getDataEntityType("isc_solution_center_m").getProperties();
        // Keys starting with $ are kept even though the entity has no such field.
        solution.keySet().removeIf(key -> !key.startsWith("$") && !fields.containsKey(key));
        // Every list value must hold maps; each row loses its cloud id so saving gives it a local
        // one.
        for (Object rows : solution.values()) {
            if (rows instanceof List) {
                for (Object row : (List<Object>) rows) {
                    ((Map<String, Object>) row).remove("id");
                }
            }
        }
    }

    /**
     * Stores the logo of a cloud solution (its URL, or its path on the cloud) on the file server (the
     * folder isc.file.server.dir) and returns its path there.
     */
    public static String uploadLogoToFileServer(String logo) {
        String url = logo.startsWith("http://") || logo.startsWith("https://") ? logo
                : PublicResourceUtil.getUrl(logo.startsWith("/") ? logo.substring(1) : logo);
        try (InputStream in = new URL(url).openStream()) {
            // Named by the last path segment, so two logos with the same file name overwrite each
            // other.
            String path = "isc/solution/logo/" + new File(new URL(url).getPath()).getName();
            // Falls back to the JVM temp folder when isc.file.server.dir is unset.
            File file = new File(System.getProperty("isc.file.server.dir", System.getProperty("java.io.tmpdir")), path);
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "/" + path;
        } catch (IOException e) {
            throw new IscBizException("上传方案logo(" + logo + ")失败：" + e.getMessage(), e);
        }
    }
}
