/*
 * Stateless marker pattern whose one shared instance is PATTERN, as the constructor is private.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;

public final class ParallelSplit implements Pattern {
    public static final ParallelSplit PATTERN = new ParallelSplit();

    private ParallelSplit() {
    }
}
