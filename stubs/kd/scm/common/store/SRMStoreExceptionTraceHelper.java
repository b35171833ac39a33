// Stand-in for the sibling module's exception trace: stores each reported failure as an srm_exceptiontrace record.
package kd.scm.common.store;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreExceptionTraceHelper {
    public static void saveWarnData(Throwable throwable) {
        store("warn", throwable);
    }

    public static void saveExceptionData(Throwable throwable) {
        store("error", throwable);
    }

    private static void store(String level, Throwable throwable) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("srm_exceptiontrace");
        trace.set("level", level);
        trace.set("message", String.valueOf(throwable.getMessage()));
        trace.set("traceid", RequestContext.get() == null ? null : RequestContext.get().getTraceId());
        trace.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }
}
