package kd.isc.iscb.util.misc;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The message of the exception, or its class name when it has none; never null.
     */
    public static String getMessage(Throwable e) {
        String msg = e.getMessage();
        // An empty message is treated like a missing one.
        return msg == null || msg.length() == 0 ? e.getClass().getName() : msg;
    }

    /**
     * Every exception of the cause chain as "class: message", one a line.
     */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Stops at an exception that is its own cause.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * Text cut to at most maxLen characters; null stays null.
     */
    public static String trim(Object o, int maxLen) {
        if (o == null)
            return null;
        String s = o.toString();
        // trim("abcdef", 3) gives "abc"; shorter text is returned as is.
        return s.length() > maxLen ? s.substring(0, maxLen) : s;
    }

    /**
     * Number of non-overlapping occurrences of sub in s.
     */
    public static int count(String s, String sub) {
        int count = 0;
        // Searching resumes after each match, so count("aaaa", "aa") is 2; an empty sub gives 0.
        for (int i = s.indexOf(sub); i >= 0 && sub.length() > 0; i = s.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }
}
