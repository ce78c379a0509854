// Stand-in of the host platform's API: puts a request context back on the current thread.
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForMQ(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
