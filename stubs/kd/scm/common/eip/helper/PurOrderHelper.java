// Stand-in for the SRM common module's PurOrderHelper: the integration hooks run around adding purchase orders from the ERP.
package kd.scm.common.eip.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class PurOrderHelper {

    protected String getEntityKey() {
        return "pur_order";
    }

    protected String getEntryKey() {
        return "materialentry";
    }

    /** An order whose head data (keyed by the lower-cased bill number) has no confirm status starts unconfirmed. */
    public void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        for (DynamicObject order : dynamicObjects) {
            Map<String, Object> head = headDataMap.get(order.getString("billno").toLowerCase());
            if (head != null && (head.get("cfmstatus") == null || head.get("cfmstatus").toString().trim().isEmpty())) {
                order.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            }
        }
    }

    /** After the add transaction the orders are stored. */
    public void afterAddEntityTransaction(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects.toArray(new DynamicObject[0]));
    }
}
