package kd.isc.iscb.util.misc;

public class ReflectionUtil {

    /**
     * Loads the class through the thread's context class loader, falling back to this one.
     */
    public static Class<?> getClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // initialize is false, so loading runs no static initialisers.
        return Class.forName(className, false, loader != null ? loader : ReflectionUtil.class.getClassLoader());
    }
}
