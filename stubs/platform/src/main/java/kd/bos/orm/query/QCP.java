// Stand-in of the host platform's API: the compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    /**
     * The platform's QCP also defines other operators; this stub has only equals.
     */
    public static final String equals = "=";
}
