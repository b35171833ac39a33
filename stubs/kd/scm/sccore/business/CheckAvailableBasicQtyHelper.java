// Stand-in for the sibling module's check quantity helper: a check detail row's business direction from its source bill row.
package kd.scm.sccore.business;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.util.CheckUtils;

public class CheckAvailableBasicQtyHelper {
    /** businessdirect "return" when the source (srcbilltype, row entryid) is a return bill, a return row or a return receipt; else "normal". */
    public static void assembleDetailBusinessDirect(Collection<DynamicObject> rows) {
        Map<String, Set<Long>> idsByType = new HashMap<>();
        for (DynamicObject row : rows) {
            String type = row.getString("srcbilltype");
            if (CheckUtils.isPurInstock(type) || CheckUtils.isPurReciept(type)) {
                idsByType.computeIfAbsent(type, k -> new HashSet<>()).add(row.getLong("entryid"));
            }
        }
        Set<String> returns = new HashSet<>();
        for (Map.Entry<String, Set<Long>> group : idsByType.entrySet()) {
            String type = group.getKey();
            String fields = SRMBillEntityTypeHelper.getEntityFields(type, Arrays.asList("businessdirect", "isreturn"));
            for (DynamicObject src : QueryServiceHelper.query(type, "materialentry.id entryid" + (fields.isEmpty() ? "" : "," + fields),
                    new QFilter("materialentry.id", "in", group.getValue()).toArray())) {
                if (type.endsWith("_return") || src.containsProperty("businessdirect") && "return".equals(src.getString("businessdirect"))
                        || src.containsProperty("isreturn") && src.getBoolean("isreturn")) {
                    returns.add(type + "/" + src.getLong("entryid"));
                }
            }
        }
        for (DynamicObject row : rows) {
            row.set("businessdirect", returns.contains(row.getString("srcbilltype") + "/" + row.getLong("entryid")) ? "return" : "normal");
        }
    }
}
