/*
 * Stateless marker pattern; the private constructor leaves PATTERN as its only instance.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;

public final class SmartMerge implements Pattern {
    public static final SmartMerge PATTERN = new SmartMerge();

    private SmartMerge() {
    }
}
