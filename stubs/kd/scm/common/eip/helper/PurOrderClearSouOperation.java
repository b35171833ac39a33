// Stand-in for the SRM common module's integration clear-source operation: unlinks the purchase orders in "data" from their source bills.
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurOrderClearSouOperation {

    /** Clears srcbilltype, srcbillid and srcentryid on every row of the orders named by billno; returns their ids as JSON. */
    public String doOperation(Map<String, Object> param) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "id,materialentry.srcentryid",
            PurOrderDeleteOperation.orderFilter(param).toArray());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                row.set("srcbilltype", "");
                row.set("srcbillid", "");
                row.set("srcentryid", "");
            }
            ids.add(order.getPkValue());
        }
        SaveServiceHelper.save(orders);
        return SerializationUtils.toJsonString(ids);
    }
}
