/*
 * Evaluates a list of filter items against one record by turning them into tokens and parsing
 * those tokens. matches builds a token list of link words, bracket characters and the Boolean
 * result of each item's comparison. or, and and unit then form a recursive descent parser over
 * that list and share a one-element position array. Comparisons read both sides as text through
 * D.s; they compare by number when both sides parse as BigDecimal, and as strings otherwise.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Filter rows (filter_left_bracket, filter_column, filter_compare, filter_value,
 * filter_right_bracket, filter_link) tested against one record. Links default to "and", which
 * binds tighter than "or"; no rows match every record.
 */
public class Filter {
    private static final String AND = "and";
    private static final String OR = "or";
    private final List<Map<String, Object>> items;

    public Filter(List<Map<String, Object>> items) {
        this.items = items;
    }

    public boolean matches(Map<String, Object> data) {
        if (items == null || items.isEmpty()) {
            return true;
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            if (i > 0) {
                // The first item's link is never read; for later items, anything other than or, in
                // any case, counts as and.
                tokens.add(OR.equalsIgnoreCase(D.s(item.get("filter_link"))) ? OR : AND);
            }
            addBrackets(tokens, item.get("filter_left_bracket"), '(');
            // Every item's comparison is computed while building the tokens, before any parsing,
            // so each item is evaluated even when and/or makes its result irrelevant.
            Object value = data == null ? null : data.get(D.s(item.get("filter_column")));
            tokens.add(test(value, D.s(item.get("filter_compare"), "="), item.get("filter_value")));
            addBrackets(tokens, item.get("filter_right_bracket"), ')');
        }
        // A one-element array lets the recursive methods advance a single shared read position.
        int[] pos = {0};
        // For example, items A, or B, and C give the tokens A or B and C, which parse as A or (B
        // and C). Tokens left unread after the top-level or, such as an extra ), do not affect the
        // result.
        return or(tokens, pos);
    }

    private static void addBrackets(List<Object> tokens, Object brackets, char c) {
        String s = D.s(brackets);
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) == c) {
                tokens.add(c);
            }
        }
    }

    private static boolean or(List<Object> tokens, int[] pos) {
        boolean result = and(tokens, pos);
        // Tokens are compared by identity with the AND and OR constants, which holds because
        // matches adds these same constant strings.
        while (pos[0] < tokens.size() && tokens.get(pos[0]) == OR) {
            pos[0]++;
            // The non-short-circuit | still parses the right-hand side, so pos moves past it even
            // when result is already true.
            result = and(tokens, pos) | result;
        }
        return result;
    }

    private static boolean and(List<Object> tokens, int[] pos) {
        boolean result = unit(tokens, pos);
        while (pos[0] < tokens.size() && tokens.get(pos[0]) == AND) {
            pos[0]++;
            result = unit(tokens, pos) & result;
        }
        return result;
    }

    private static boolean unit(List<Object> tokens, int[] pos) {
        // Reached when the tokens run out where a comparison or an opening bracket is expected.
        if (pos[0] >= tokens.size()) {
            throw new IscBizException("过滤条件不完整。");
        }
        Object t = tokens.get(pos[0]++);
        if (t instanceof Boolean) {
            return (Boolean) t;
        }
        // Any token other than a Boolean or ( is rejected here.
        if (!Character.valueOf('(').equals(t)) {
            throw new IscBizException("过滤条件的括号不匹配。");
        }
        boolean result = or(tokens, pos);
        // A missing ) is accepted; the group then ends where the tokens end.
        if (pos[0] < tokens.size() && Character.valueOf(')').equals(tokens.get(pos[0]))) {
            pos[0]++;
        }
        return result;
    }

    private static boolean test(Object value, String compare, Object expected) {
        // Operators match case-insensitively, so IN and Not Like are accepted; an unknown operator
        // throws.
        switch (compare.toLowerCase()) {
            case "=":
            case "==":
                return equals(value, expected);
            case "!=":
            case "<>":
                return !equals(value, expected);
            case ">":
                // A null value fails all four ordering comparisons.
                return value != null && compare(value, expected) > 0;
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "<":
                return value != null && compare(value, expected) < 0;
            case "<=":
                return value != null && compare(value, expected) <= 0;
            case "in":
                return in(value, expected);
            case "not in":
                return !in(value, expected);
            case "like":
                return like(value, expected);
            case "not like":
                return !like(value, expected);
            case "is null":
                return D.s(value) == null;
            case "is not null":
                return D.s(value) != null;
            default:
                throw new IscBizException("不支持的过滤比较符：" + compare);
        }
    }

    private static boolean equals(Object value, Object expected) {
        String a = D.s(value);
        String b = D.s(expected);
        if (a == null || b == null) {
            // Two nulls count as equal; null against a value does not.
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        // Numbers compare by value, so 1.0 equals 1 and 01 equals 1; otherwise the texts must
        // match exactly, case included.
        return x != null && y != null ? x.compareTo(y) == 0 : a.equals(b);
    }

    private static int compare(Object value, Object expected) {
        String a = D.s(value);
        String b = D.s(expected);
        if (b == null) {
            // A null expected value makes any non-null value count as greater.
            return 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        // Both numeric: 9 is below 10, although as text "9" sorts after "10". If only one side is
        // numeric, the texts are compared lexicographically.
        return x != null && y != null ? x.compareTo(y) : a.compareTo(b);
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The list is a Collection or a text such as ['a','b'] or a,b.
     */
    private static boolean in(Object value, Object expected) {
        Collection<?> list;
        if (expected instanceof Collection) {
            list = (Collection<?>) expected;
        } else {
            // For a text list, enclosing [ ] are removed and the values are split on commas, then
            // trimmed and unquoted, so ['a', "b"] gives a and b. A comma inside quotes still
            // splits the value.
            String s = D.s(expected, "");
            if (s.startsWith("[") && s.endsWith("]")) {
                s = s.substring(1, s.length() - 1);
            }
            List<String> values = new ArrayList<>();
            for (String v : s.split(",")) {
                v = v.trim();
                // length > 1 keeps a lone quote character as a value instead of stripping it to
                // empty.
                if (v.length() > 1 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) {
                    v = v.substring(1, v.length() - 1);
                }
                values.add(v);
            }
            list = values;
        }
        for (Object e : list) {
            // Each entry is compared with equals, so numeric text matches by value; for example,
            // 2.0 in [2,3] is true.
            if (equals(value, e)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object value, Object expected) {
        String a = D.s(value);
        String b = D.s(expected);
        // like is false when either side is null, which makes not like true in that case.
        if (a == null || b == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // The pattern is split before and after each % and _. % becomes .*, _ becomes ., and every
        // other part is quoted literally, so a%_b becomes a, .*, ., b. matches needs the whole
        // text to fit, so ab% matches only texts that start with ab.
        for (String part : b.split("(?=[%_])|(?<=[%_])")) {
            regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
        }
        return a.matches(regex.toString());
    }
}
