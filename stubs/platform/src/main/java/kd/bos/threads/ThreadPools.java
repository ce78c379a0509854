// Stand-in of the host platform's API: creates named thread pools (daemon threads).
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each pool numbers its threads from 1 after its name.
 */
public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(factory(name)));
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + '-' + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
