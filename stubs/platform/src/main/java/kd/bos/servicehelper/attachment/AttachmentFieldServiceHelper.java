// Stand-in of the host platform's API: removes attachments of an attachment field (held by AttachmentServiceHelper).
package kd.bos.servicehelper.attachment;

import java.util.Collection;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentFieldServiceHelper {

    public static void removeAttachmentsByAttPkIds(String entity, String table, Object[] pks) {
        for (Object pk : pks) {
            AttachmentServiceHelper.removeIf(a -> ofField(a, entity, table) && AttachmentServiceHelper.text(pk).equals(String.valueOf(a.get("id"))));
        }
    }

    /** Removes the field's attachments whose properties (uid, billpkid, number...) equal every entry's value or are in it. */
    public static void removeAttachments(String entity, String table, Map<String, Object> filter) {
        if (filter.isEmpty()) {
            return;
        }
        AttachmentServiceHelper.removeIf(a -> {
            if (!ofField(a, entity, table)) {
                return false;
            }
            for (Map.Entry<String, Object> e : filter.entrySet()) {
                Object v = e.getValue();
                String p = AttachmentServiceHelper.text(a.get(e.getKey()));
                if (v instanceof Collection ? !((Collection<?>) v).stream().anyMatch(x -> p.equals(AttachmentServiceHelper.text(x))) : !p.equals(AttachmentServiceHelper.text(v))) {
                    return false;
                }
            }
            return true;
        });
    }

    private static boolean ofField(Map<String, Object> att, String entity, String table) {
        return entity.equals(att.get("formid")) && table != null && table.equalsIgnoreCase((String) att.get("table"));
    }
}
