/*
 * Stateless marker pattern; the private constructor leaves PATTERN as its only instance.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;

public final class XorMerge implements Pattern {
    public static final XorMerge PATTERN = new XorMerge();

    private XorMerge() {
    }
}
