/*
 * Writes one collaboration channel value into the jointdatachannelid field of every entry row of
 * the pur_order, pur_xorder, pur_accept, pur_receipt and pur_instock bills whose ids it is given.
 * For each entity, the ids are loaded and saved in batches. batchSize and getCurrIds come from
 * AbstractInitJointDataService, and the loop runs until getCurrIds returns an empty batch.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 采购协同单据初始化服务：按批次为单据分录写入协同渠道
 */
final class PurInitJointDataService extends AbstractInitJointDataService {

    /**
     * Rows whose type lacks this field are left untouched.
     */
    private static final String JOINT_CHANNEL_FIELD = "jointdatachannelid";

    /**
     * The value written to every matching row; it is stored as given.
     */
    private final String executeChannel;

    PurInitJointDataService(String executeChannel) {
        this.executeChannel = executeChannel;
    }

    @Override
    protected void executeInitData(Collection<String> orderBillIdsParam, Collection<String> orderChangeBillIdsParam,
        Collection<String> acceptBillIdsParam, Collection<String> receiptBillIdsParam, Collection<String> inBillBillIdsParam) {
        // The entities are handled one after another, each with its own batching; a null id list
        // skips that entity.
        initBills("pur_order", orderBillIdsParam);
        initBills("pur_xorder", orderChangeBillIdsParam);
        initBills("pur_accept", acceptBillIdsParam);
        initBills("pur_receipt", receiptBillIdsParam);
        initBills("pur_instock", inBillBillIdsParam);
    }

    private void initBills(String entity, Collection<String> billIds) {
        if (billIds == null) {
            return;
        }
        List<String> pkIds = new ArrayList<>(billIds);
        List<String> currIds;
        // seq counts batches. The loop ends at the first empty list from getCurrIds, so that
        // method alone decides batch bounds from batchSize and seq.
        for (int seq = 0; !(currIds = getCurrIds(pkIds, batchSize, seq)).isEmpty(); seq++) {
            // Ids arrive as strings and are parsed to Long; a non-numeric id throws
            // NumberFormatException, and batches saved before it stay written.
            Object[] pks = currIds.stream().map(id -> Long.valueOf(String.valueOf(id))).toArray();
            // The type of a new object is passed, so load returns the bills with all their
            // entries.
            DynamicObject[] bills = BusinessDataServiceHelper.load(pks,
                BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
            for (DynamicObject bill : bills) {
                // 各分录行写入协同渠道
                bill.getDataEntityType().getProperties().stream().filter(EntryProp.class::isInstance)
                    .flatMap(entryProp -> ((DynamicObjectCollection) bill.get(entryProp.getName())).stream())
                    .filter(row -> row.containsProperty(JOINT_CHANNEL_FIELD))
                    .forEach(row -> row.set(JOINT_CHANNEL_FIELD, executeChannel));
            }
            // Each batch is saved on its own, so a later failure does not undo earlier batches.
            SaveServiceHelper.save(bills);
        }
    }
}
