// Stand-in for the platform's request context: the current user and trace id, set by the host for each thread.
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private long currUserId;
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
