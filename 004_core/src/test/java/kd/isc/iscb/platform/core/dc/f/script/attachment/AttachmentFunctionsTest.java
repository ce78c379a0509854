package kd.isc.iscb.platform.core.dc.f.script.attachment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

class AttachmentFunctionsTest {

    private static List<Object> held(String formId) {
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> a : AttachmentServiceHelper.getAttachments()) {
            if (formId.equals(a.get("formid"))) {
                ids.add(a.get("id"));
            }
        }
        return ids;
    }

    private static void run(String script) {
        Script.compile(script).eval((Map<String, Object>) null);
    }

    @Test
    void scriptFunctionsRemoveHeldAttachments() {
        AttachmentServiceHelper.add("bill_p", 7, "n1", null);
        Object keep = AttachmentServiceHelper.add("bill_p", 8, "n1", null).get("id");
        run("removeAllByBillId('bill_p', 7)");
        assertEquals(List.of(keep), held("bill_p"));

        AttachmentServiceHelper.add("bill_n", 1, "n1", null);
        Object n2 = AttachmentServiceHelper.add("bill_n", 1, "n2", null).get("id");
        run("removeByAttachNumber('bill_n', 1, 'n1')");
        assertEquals(List.of(n2), held("bill_n"));

        Object f1 = AttachmentServiceHelper.add("bill_f", 1, "a", "t_att").get("id");
        Map<String, Object> f2 = AttachmentServiceHelper.add("bill_f", 1, "b", "t_att");
        Object f3 = AttachmentServiceHelper.add("bill_f", 1, "c", "t_att").get("id");
        run("removeByAttachPkId('bill_f', 't_att', [" + f1 + "])");
        run("removeByAttachUid('bill_f', 't_att', {uid: '" + f2.get("uid") + "'})");
        assertEquals(List.of(f3), held("bill_f"));

        IscBizException e = assertThrows(IscBizException.class, () -> run("removeByAttachPkId('bill_f', 't_att', 'x')"));
        assertTrue(e.getMessage().contains("第三个参数需要的类型为List"), e.getMessage());
    }
}
