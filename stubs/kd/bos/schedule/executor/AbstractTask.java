// Stand-in for the scheduler's task base class; the scheduler calls execute with the request context and parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    public MessageHandler getMessageHandle() {
        return null;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }
}
