/*
 * Compiles a flow node's assignment expressions into value getters and target setters that act on
 * a running Execution. A getter compiles its script once, then evaluates it in a fresh context
 * whose names fall back to the execution's variables. A setter splits a dotted target and writes
 * either a variable or a field inside nested maps. Blank input gives null, and evalAssignValue
 * turns a null getter into a null value.
 */
package kd.isc.iscb.platform.core.sf.util;

import java.util.Map;

import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

public class ExprUtil {
    /**
     * The value to assign; an unset getter gives null.
     */
    public static Object evalAssignValue(Execution e, ExprGetter getter) {
        return getter == null ? null : getter.get(e);
    }

    /**
     * A script expression over the variables of the execution, read by name.
     */
    public static ExprGetter getter(String expr) {
        // A blank expression gives no getter, so unset entries stay null in the node's expression
        // maps.
        if (expr == null || expr.trim().isEmpty()) {
            return null;
        }
        // The script is compiled once, when the flow is parsed, so syntax errors surface during
        // parse, not at run time.
        final Script script = Script.compile(expr);
        return e -> {
            // Each evaluation gets its own context, so names one evaluation puts into the bindings
            // are not seen by the next.
            SimpleScriptContext ctx = new SimpleScriptContext();
            ctx.setBindings(new SimpleBindings() {
                @Override
                public boolean containsKey(Object key) {
                    // Names held in the bindings themselves win. Any other string name is looked
                    // up among the execution's variables.
                    return super.containsKey(key) || key instanceof String && e.find((String) key) != null;
                }

                @Override
                public Object get(Object key) {
                    return super.containsKey(key) || !(key instanceof String) ? super.get(key) : e.get((String) key);
                }
            }, SimpleScriptContext.ENGINE_SCOPE);
            return script.eval(ctx);
        };
    }

    /**
     * Stores into a variable ("var") or into a field of a map variable ("var.field").
     */
    @SuppressWarnings("unchecked")
    public static ExprSetter setter(String target) {
        if (target == null || target.trim().isEmpty()) {
            return null;
        }
        // For example, "order.head.amount" splits into ["order", "head", "amount"].
        final String[] path = target.trim().split("\\.");
        return (e, value) -> {
            if (path.length == 1) {
                // A single name must be a variable the execution accepts; otherwise the assignment
                // fails.
                if (!e.set(path[0], value)) {
                    throw new IscBizException("变量“" + path[0] + "”不存在");
                }
                return;
            }
            // The walk follows the middle segments and stops early at a value that is not a map.
            // For "order.head.amount" it gets order, then order's "head", and puts "amount" into
            // that map.
            Object obj = e.get(path[0]);
            for (int i = 1; i < path.length - 1 && obj instanceof Map; i++) {
                obj = ((Map<String, Object>) obj).get(path[i]);
            }
            // This catches a missing or non-map variable, or a middle segment that is missing or
            // not a map.
            if (!(obj instanceof Map)) {
                throw new IscBizException("“" + target + "”不是可赋值的字段");
            }
            ((Map<String, Object>) obj).put(path[path.length - 1], value);
        };
    }
}
