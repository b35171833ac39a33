// Stand-in for the SRM common module's OrderUtil: stores orders whose confirm/logistics status was changed.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderUtil {

    /** With isSave the orders, as they are in memory, are stored. */
    public static void updateOrderCfmStatus(DynamicObject[] orders, boolean isSave) {
        if (isSave && orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
    }
}
