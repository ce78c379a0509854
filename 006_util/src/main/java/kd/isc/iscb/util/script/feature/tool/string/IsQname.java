/*
 * Accepts a name only if every dot-separated part is non-empty and follows the JDK rules for Java
 * identifiers.
 */
package kd.isc.iscb.util.script.feature.tool.string;

/**
 * 是否合法的限定名：以点分隔的若干标识符，如 a、a.b、$x_1。
 */
public final class IsQname {

	public static boolean valid(String name) {
		if (name == null || name.isEmpty())
			return false;
		// Limit -1 keeps trailing empty parts, so 'a.' fails too.
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;
			for (int i = 1; i < part.length(); i++)
				if (!Character.isJavaIdentifierPart(part.charAt(i)))
					return false;
		}
		return true;
	}
}
