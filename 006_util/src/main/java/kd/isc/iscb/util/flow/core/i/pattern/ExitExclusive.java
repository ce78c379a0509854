/*
 * Stateless marker pattern whose one shared instance is PATTERN, as the constructor is private.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;

public final class ExitExclusive implements Pattern {
    public static final ExitExclusive PATTERN = new ExitExclusive();

    private ExitExclusive() {
    }
}
