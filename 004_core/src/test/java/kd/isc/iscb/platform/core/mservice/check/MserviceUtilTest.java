/*
 * Checks how MserviceUtil.checkFactory judges a factory class name for each of the four service
 * types: isv, isc, biz and bos. Each type accepts its own name shape. A wrong or null name gives a
 * failed CheckResult with a message for that type. A type outside the four throws instead of
 * returning a result.
 */
package kd.isc.iscb.platform.core.mservice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MserviceUtilTest {

    @Test
    void factoryNamesAreCheckedByServiceType() {
        assertTrue(MserviceUtil.checkFactory("isv", "kd.cus.demo.ServiceFactory").isSuccess());
        assertTrue(MserviceUtil.checkFactory("isc", "kd.isc.iscb.servicehelper.ServiceFactory").isSuccess());
        // The accepted biz name has one more package segment after servicehelper than the form
        // given in the failure message below.
        assertTrue(MserviceUtil.checkFactory("biz", "kd.s1.s2.servicehelper.s3.ServiceFactory").isSuccess());
        assertTrue(MserviceUtil.checkFactory("bos", "kd.bos.service.ServiceFactory").isSuccess());

        CheckResult isv = MserviceUtil.checkFactory("isv", "kd.cus.demo.Factory");
        assertFalse(isv.isSuccess());
        assertEquals("二开微服务工厂类全路径名不合法，应以.ServiceFactory结尾，cloudId为ServiceFactory类限定前缀。", isv.getMessage());
        // This name has only the cloudId segment, with no appId and no servicehelper, so it fails
        // the biz shape.
        CheckResult biz = MserviceUtil.checkFactory("biz", "kd.s1.ServiceFactory");
        assertFalse(biz.isSuccess());
        assertEquals("业务微服务工厂类全路径名不合法，应为kd.s1.s2.servicehelper.ServiceFactory，s1为cloudId，s2为appId", biz.getMessage());
        assertFalse(MserviceUtil.checkFactory("isc", "kd.isc.ServiceFactory").isSuccess());
        // A null name is reported through the CheckResult and does not throw, and the message
        // gives the single name that bos accepts.
        CheckResult bos = MserviceUtil.checkFactory("bos", null);
        assertFalse(bos.isSuccess());
        assertEquals("平台微服务工厂类全路径名为：kd.bos.service.ServiceFactory", bos.getMessage());

        // The type is checked before the name, so an unsupported type throws even with a name that
        // bos would accept.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MserviceUtil.checkFactory("web", "kd.bos.service.ServiceFactory"));
        assertEquals("不支持的微服务类型：web", e.getMessage());
    }
}
