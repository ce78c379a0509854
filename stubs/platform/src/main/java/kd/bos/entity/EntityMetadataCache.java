// Stand-in of the host platform's API: entity types built from the metadata/<number>.json resources.
package kd.bos.entity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

/**
 * Entity types here are built from metadata/<number>.json resources on the classpath, with made-up
 * defaults for anything the file omits (table t_<number>, a long key in fid, columns f<field>,
 * entry tables t_<number>_<entry>), and each is cached for the life of the JVM. The platform
 * itself loads entity metadata that was designed and deployed on the platform, not files shipped
 * with the code.
 */
public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String number) {
        DynamicObjectType t = find(number);
        if (t == null) {
            throw new KDBizException("实体元数据不存在：" + number);
        }
        return t;
    }

    /** The entity's type, or null when no metadata/<number>.json is on the classpath. */
    public static DynamicObjectType find(String number) {
        DynamicObjectType t = TYPES.get(number);
        if (t != null) {
            return t;
        }
        URL url = DB.class.getClassLoader().getResource("metadata/" + number + ".json");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            JSONObject m = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            t = build(m, number, m.getString("name"), m.containsKey("table") ? m.getString("table") : "t_" + number,
                    m.getString("pk") == null ? "long" : m.getString("pk"), "fid");
            JSONObject entries = m.getJSONObject("entries");
            for (String key : entries == null ? new String[0] : entries.keySet().toArray(new String[0])) {
                JSONObject e = entries.getJSONObject(key);
                String table = e.getString("table") == null ? "t_" + number + "_" + key : e.getString("table");
                t.addProperty(new DynamicProperty(key, "entry", null, null, build(e, key, e.getString("name"), table, "long", "fentryid")));
            }
        } catch (Exception e) {
            throw new KDBizException("实体元数据读取失败：" + number + "，" + e.getMessage());
        }
        TYPES.put(number, t);
        return t;
    }

    private static DynamicObjectType build(JSONObject meta, String number, String name, String table, String pk, String pkColumn) {
        DynamicObjectType t = new DynamicObjectType(number, name == null ? number : name, table, meta);
        t.addProperty(new DynamicProperty("id", pk, pkColumn, null, null));
        if ("fentryid".equals(pkColumn)) {
            t.addProperty(new DynamicProperty("seq", "int", "fseq", null, null));
        }
        JSONObject fields = meta.getJSONObject("fields");
        for (String key : fields == null ? new String[0] : fields.keySet().toArray(new String[0])) {
            Object v = fields.get(key);
            JSONObject f = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
            String type = v instanceof String ? (String) v : f.getString("type") == null ? "text" : f.getString("type");
            if (!"id".equals(key)) {
                t.addProperty(new DynamicProperty(key, type, f.getString("column") == null ? "f" + key : f.getString("column"), f.getString("entity"), null));
            }
        }
        return t;
    }
}
