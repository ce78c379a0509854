/*
 * Holds the warning texts and the checks that flag environment variables which may carry
 * credentials. Names are matched against two Chinese sensitive words. Codes are matched
 * case-insensitively against English sensitive words. Values are passed to PatternUtil's
 * domain-or-IP test.
 */
package kd.isc.iscb.platform.core.app;

/**
 * @Description 环境变量公共方法
 */
public class IscEnvVariableHelper {
    public final static String MSG = "所配置变量可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。";
    public final static String VALUE_MSG = "保存失败，检测到所配置变量值以https:// 或 http:// 开头，可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。";
    public final static String NUMBER_MSG = "保存失败，检测到所配置编码/名称可能涉及认证/密钥等安全敏感信息，易造成系统安全漏洞和数据泄露风险，建议使用集成云标准许可认证方式。";

    /**
     * 校验环境变量名称
     **/
    public static boolean checkVarName(String str) {
        return str.contains("密码") || str.contains("密钥");
    }

    /**
     * 校验环境变量编码是否含有敏感词
     */
    public static boolean checkVarNumber(String number) {
        number = number.toLowerCase();
        // Plain substring tests, so after lowercasing, "API_Token" matches "token" and any code
        // containing "key", such as "monkey", is flagged too.
        return number.contains("password") || number.contains("pwd") || number.contains("token") || number.contains("key") || number.contains("secret") || number.contains("session");
    }

    /**
     * 校验环境变量值是否为域名或IP
     */
    public static boolean isInvalidEnvVariableValue(String value) {
        return PatternUtil.isDomainOrIP(value);
    }
}
