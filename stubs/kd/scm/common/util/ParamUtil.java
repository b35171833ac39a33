// Stand-in for the sibling module's ParamUtil: bill parameters read from the stored scm_billparam records.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {
    public static Object getBillParam(String entity, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query("scm_billparam", "paramvalue",
                new QFilter[]{new QFilter("entitynumber", "=", entity).and("paramkey", "=", key)});
        return rows.isEmpty() ? null : rows.get(0).getString("paramvalue");
    }
}
