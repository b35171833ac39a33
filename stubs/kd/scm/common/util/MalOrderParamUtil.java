// Stand-in for the SRM common module's mall order parameters, read from the stored mal_orderparam record.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalOrderParamUtil {

    /** Whether the new mall version is on (false without a parameter record). */
    public static boolean getDefaultMalVersion() {
        DynamicObjectCollection rows = param();
        return !rows.isEmpty() && rows.get(0).getBoolean("newversion");
    }

    /** The mall order business-flow parameter ("" without a parameter record). */
    public static String getBizFlowParam() {
        DynamicObjectCollection rows = param();
        return rows.isEmpty() ? "" : rows.get(0).getString("bizflow");
    }

    private static DynamicObjectCollection param() {
        return QueryServiceHelper.query("mal_orderparam", "newversion,bizflow", new QFilter[0]);
    }
}
