package kd.isc.iscb.util.misc;

import java.io.Reader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }

    public static String toString(Object o, boolean pretty) {
        // Without pretty the output is the same as toString(o).
        return pretty ? JSON.toJSONString(o, SerializerFeature.PrettyFormat) : toString(o);
    }

    /**
     * A JSON object gives a Map, an array a List, a blank text null.
     */
    public static Object toObject(String json) {
        return JSON.parse(json);
    }

    public static Object toObject(Reader reader) {
        // Reads the whole text first; the reader is closed afterwards, also on failure.
        return toObject(NetUtil.readText(reader));
    }
}
