package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
    /**
     * The next object, or null at the end.
     */
    T read();

    /**
     * Declared without throws, so try-with-resources needs no catch for close.
     */
    @Override
    void close();

    /**
     * Number of objects the reader holds, or -1 when the reader does not know it.
     */
    default int getTotalCount() {
        return -1;
    }
}
