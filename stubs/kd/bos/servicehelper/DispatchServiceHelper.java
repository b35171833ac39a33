// Stand-in for the platform's micro-service dispatcher: routes "cloud/app/service" to the registered stand-in services.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    /** Stand-in services by "cloud/app/service". */
    public static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("fi/ap/ApAPIPushECService", new kd.fi.ap.mservice.ApAPIPushECService());
        SERVICES.put("scm/pur/IBillGenericService", new kd.scm.pur.mservice.BillGenericServiceImpl());
    }

    /**
     * Only the services put in SERVICES are reachable, called in process, while the platform
     * dispatches to deployed micro-services; the first public method matching the name and
     * argument count is called, whatever the argument types.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(cloud + "/" + app + "/" + service);
        if (target == null) {
            throw new KDBizException("Service " + cloud + "/" + app + "/" + service + " is not available.");
        }
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("Method " + method + " of " + service + " is not available.");
    }
}
