package kd.isc.iscb.platform.core.solution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class SolutionUtil {
    /**
     * True when the local copy of the cloud solution is as new as the cloud one.
     */
    public static boolean isOmitted(Map<String, Object> solution) {
        throw new UnsupportedOperationException("[tasks]");
    }

    /**
     * The main resources in the dependency order of sortedAll.
     */
    public static List<DynamicObject> getMainResources(List<DynamicObject> sortedAll, List<DynamicObject> mainObjects) {
        Set<String> mains = getKeys(mainObjects);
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
        throw new UnsupportedOperationException("[tasks]");
    }

    /**
     * The field holding the last modified time of a resource of this entity.
     */
    public static String getTimeField(String entityName) {
        throw new UnsupportedOperationException("[tasks]");
    }

    public static File export2(Object pk) {
        throw new UnsupportedOperationException("[forms]");
    }

    public static List<File> batchExport(Object[] pks) {
        throw new UnsupportedOperationException("[forms]");
    }
}
