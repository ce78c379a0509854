// Stand-in of the host platform's API: attachments of bills (panel) and of attachment fields (with a table), held in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class AttachmentServiceHelper {

    private static final List<Map<String, Object>> ATTACHMENTS = new CopyOnWriteArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1000);

    /** As a user uploads one: table is null for the attachment panel, the field's table otherwise. */
    public static Map<String, Object> add(String formId, Object billPk, String number, String table) {
        long id = IDS.incrementAndGet();
        Map<String, Object> att = new LinkedHashMap<>();
        att.put("id", id);
        att.put("uid", "rc-upload-" + id);
        att.put("formid", formId);
        att.put("billpkid", text(billPk));
        att.put("number", number);
        att.put("table", table);
        ATTACHMENTS.add(att);
        return att;
    }

    public static List<Map<String, Object>> getAttachments() {
        return new ArrayList<>(ATTACHMENTS);
    }

    public static void remove(String formId, Object pk) {
        removeIf(a -> isPanel(a, formId, pk));
    }

    public static void remove(String formId, Object pk, Object attachmentNumber) {
        removeIf(a -> isPanel(a, formId, pk) && text(attachmentNumber).equals(a.get("number")));
    }

    public static int removeIf(Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> att : ATTACHMENTS) {
            if (filter.test(att)) {
                found.add(att);
            }
        }
        ATTACHMENTS.removeAll(found);
        return found.size();
    }

    /** A value as held: a whole number (from a script, maybe a double) without its fraction. */
    public static String text(Object v) {
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) {
            return String.valueOf(((Number) v).longValue());
        }
        return String.valueOf(v);
    }

    private static boolean isPanel(Map<String, Object> att, String formId, Object pk) {
        return att.get("table") == null && formId.equals(att.get("formid")) && text(pk).equals(att.get("billpkid"));
    }
}
