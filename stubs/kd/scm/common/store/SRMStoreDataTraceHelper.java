// Stand-in for the sibling module's data store helper: saves the bills through the platform.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {
    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    public static void updateStoreData(DynamicObject[] bills) {
        SaveServiceHelper.update(bills);
    }
}
