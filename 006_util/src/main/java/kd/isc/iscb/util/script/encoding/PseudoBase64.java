/*
 * Strips whitespace, maps '-' and '_' to '+' and '/', then Base64-decodes to UTF-8 text; null
 * stays null, and invalid input throws IllegalArgumentException.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 脚本编辑器回传脚本所用的编码：UTF-8 文本的 Base64，也接受 URL 安全字符、空白和省略的填充。
 */
public final class PseudoBase64 {

	public static String decode(String text) {
		if (text == null)
			return null;
		String s = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
