/*
 * Helpers for local solution records: comparing a cloud solution's version with its local copy,
 * splitting a dependency-sorted resource list into main and referenced resources, summing package
 * sizes, picking a resource's time field, and exporting solutions. Resources are matched by
 * "entity#pk" keys, so equal pks in different entities stay distinct. Both split methods follow
 * the order of sortedAll. Each export writes one JSON file inside a zip placed in its own temp
 * folder.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class SolutionUtil {

    private static final String ENTITY = "isc_solution_center_m";

    /**
     * True when the local copy of the cloud solution is as new as the cloud one.
     */
    public static boolean isOmitted(Map<String, Object> solution) {
        // The local record is found by the cloud solution's id; if there is no local record, the
        // solution is not omitted.
        DynamicObject local = QueryServiceHelper.queryOne(ENTITY, "version",
                new QFilter[] { new QFilter("id", "=", D.l(solution.get("id"))) });
        // The solution is omitted when the cloud version is not newer. For example, cloud "1.9"
        // against local "1.10" compares as -1, giving true.
        return local != null && compareVersion(D.s(solution.get("version")), local.getString("version")) <= 0;
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. 1.10 after 1.9; a missing part counts 0.
     */
    private static int compareVersion(String a, String b) {
        // A null version is treated as an empty string before splitting.
        String[] x = D.s(a, "").split("\\.");
        String[] y = D.s(b, "").split("\\.");
        // The loop runs over the longer version, with missing parts counting 0, so "1.2" and
        // "1.2.0" compare equal.
        for (int i = 0; i < x.length || i < y.length; i++) {
            long u = i < x.length ? D.l(x[i]) : 0;
            long v = i < y.length ? D.l(y[i]) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    /**
     * The main resources in the dependency order of sortedAll.
     */
    public static List<DynamicObject> getMainResources(List<DynamicObject> sortedAll, List<DynamicObject> mainObjects) {
        Set<String> mains = getKeys(mainObjects);
        // Order comes from sortedAll, so a main object missing from sortedAll is left out.
        List<DynamicObject> result = new ArrayList<>(mainObjects.size());
        for (DynamicObject o : sortedAll) {
            if (mains.contains(getFullKey(o))) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * The referenced resources (all but the main ones) by full key, in dependency order.
     */
    public static Map<String, DynamicObject> convertToMap(List<DynamicObject> sortedAll, List<DynamicObject> mainObjects) {
        Set<String> mains = getKeys(mainObjects);
        // LinkedHashMap keeps dependency order. A key that repeats in sortedAll keeps its first
        // position but takes the later object.
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : sortedAll) {
            String key = getFullKey(o);
            if (!mains.contains(key)) {
                result.put(key, o);
            }
        }
        return result;
    }

    public static String getFullKey(String entity, String resPk) {
        // For example, entity "a" and pk "123" give "a#123".
        return entity + '#' + resPk;
    }

    private static String getFullKey(DynamicObject o) {
        return getFullKey(o.getDynamicObjectType().getName(), D.s(o.getPkValue()));
    }

    private static Set<String> getKeys(List<DynamicObject> objects) {
        Set<String> keys = new HashSet<>();
        for (DynamicObject o : objects) {
            keys.add(getFullKey(o));
        }
        return keys;
    }

    /**
     * Sets the package size of the solution from the sizes of its resource entries.
     */
    public static void evalPackageSize(DynamicObject solution) {
        // Main and referenced entries are both added in a long; missing sizes come from getLong.
        long size = 0;
        for (DynamicObject row : solution.getDynamicObjectCollection("main_resources")) {
            size += row.getLong("main_res_size");
        }
        for (DynamicObject row : solution.getDynamicObjectCollection("ref_resources")) {
            size += row.getLong("ref_res_size");
        }
        solution.set("package_size", size);
    }

    /**
     * The field holding the last modified time of a resource of this entity.
     */
    public static String getTimeField(String entityName) {
        // modifytime is used when the entity defines it; otherwise createtime is used.
        return EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("modifytime") ? "modifytime" : "createtime";
    }

    /**
     * Writes the solution with its resource entries, marked for import, as one JSON file in a zip file.
     */
    public static File export2(Object pk) {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        if (solution == null) {
            throw new IscBizException("方案(" + pk + ")不存在。");
        }
        Map<String, Object> map = DynamicObjectUtil.object2Map(solution);
        // The "$" keys mark the record as a main, not referenced, record of the solution entity
        // for import.
        map.put("$id", solution.getPkValue());
        map.put("$entityname", ENTITY);
        map.put("$isref", Boolean.FALSE);
        // The file name is number_version; a null version gives, for example, "S001_".
        String name = solution.getString("number") + "_" + D.s(solution.get("version"), "");
        try {
            // Each export gets a new temp folder, so two solutions with the same name never
            // overwrite each other.
            File file = new File(Files.createTempDirectory("isc_solution").toFile(), name + ".zip");
            // The zip is closed by try-with-resources before the file is returned, so the file is
            // complete when the caller reads it.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), D.UTF_8)) {
                out.putNextEntry(new ZipEntry(name + ".json"));
                out.write(Json.toString(map).getBytes(D.UTF_8));
                out.closeEntry();
            }
            return file;
        } catch (IOException e) {
            throw new IscBizException("导出方案(" + name + ")失败：" + e.getMessage(), e);
        }
    }

    public static List<File> batchExport(Object[] pks) {
        // One zip per pk, in the order given. An exception for any pk ends the batch and returns
        // no list.
        List<File> files = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            files.add(export2(pk));
        }
        return files;
    }
}
