/*
 * Writes back onto replenishment requisition entries (entryentity) whose id is a key of the given
 * WriteOffQtyRow map. One method sets ordered quantities; the other empties the order number and
 * resets the bill status. Both change the passed bills in memory and then save all of them, so
 * callers load the bills with these fields first.
 */
package kd.scm.pur.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.common.domain.WriteOffQtyRow;

public final class PurReplenishReqHelper {

    /**
     * orderedqty and orderedbaseqty are replaced with the row's totals, not added to. Entries not
     * in the map, and bills whose entry type lacks a property, are left unchanged.
     */
    public static void updateErpOrderQty(DynamicObject[] dynamicObjects, Map<Long, WriteOffQtyRow> writeOffQtyRowMap){
        DynamicProperty qtyPro = null;
        DynamicProperty basicQtyPro = null;
        for (DynamicObject bill:dynamicObjects){
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            // Properties are looked up per bill, so a bill whose entry type lacks a field skips
            // only that field.
            qtyPro = rowsDynamicObjectType.getProperty("orderedqty");
            basicQtyPro = rowsDynamicObjectType.getProperty("orderedbaseqty");
            for(DynamicObject row : rows){
                Long entryId = row.getLong("id");
                WriteOffQtyRow writeOffQtyRow = writeOffQtyRowMap.get(entryId);
                if(writeOffQtyRow != null){
                    if(qtyPro != null){
                        qtyPro.setValue(row, writeOffQtyRow.getQtyValue());
                    }
                    if(basicQtyPro != null){
                        basicQtyPro.setValue(row, writeOffQtyRow.getBasicQtyValue());
                    }
                }
            }
        }
        // Every passed bill is saved, even one with no matching entry.
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
    }

    /**
     * Sets orderstatus "A" on every passed bill, even one with no matching entry. ordernum is set
     * to null only on matched entries, and only when the entry type has that property.
     */
    public static void clearErpOrderNumber(DynamicObject[] dynamicObjects, Map<Long, WriteOffQtyRow> writeOffQtyRowMap){
        DynamicProperty orderNum = null;
        for (DynamicObject bill:dynamicObjects){
            bill.set("orderstatus", "A");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            orderNum = rowsDynamicObjectType.getProperty("ordernum");
            for(DynamicObject row : rows){
                Long entryId = row.getLong("id");
                WriteOffQtyRow writeOffQtyRow = writeOffQtyRowMap.get(entryId);
                if(writeOffQtyRow != null && orderNum != null){
                    orderNum.setValue(row, null);
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
    }

}
