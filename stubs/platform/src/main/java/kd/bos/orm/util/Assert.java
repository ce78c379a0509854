// Stand-in of the host platform's API: argument checks of the ORM.
package kd.bos.orm.util;

import kd.bos.exception.KDBizException;

public class Assert {

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }
}
