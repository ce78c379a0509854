// Stand-in of the host platform's API: long ids, growing from the start time in microseconds.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() * 1000);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
