/*
 * Checks whether trimmed text as a whole is an IPv4 address (parts 0 to 255, no leading zeros) or
 * a domain name, either optionally followed by :port of 1 to 5 digits and a /path; null gives
 * false.
 */
package kd.isc.iscb.platform.core.app;

import java.util.regex.Pattern;

/**
 * 文本格式检查
 */
public class PatternUtil {

    private static final Pattern IP = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?(/\\S*)?");

    private static final Pattern DOMAIN = Pattern.compile(
            "([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}(:\\d{1,5})?(/\\S*)?");

    /**
     * 是否为域名或IP地址（可带端口和路径），如 www.example.com、10.1.2.3:8080
     */
    public static boolean isDomainOrIP(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return IP.matcher(text).matches() || DOMAIN.matcher(text).matches();
    }
}
