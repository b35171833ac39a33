/*
 * Builds the default order-entry field mapping by listing each pur_order materialentry field that
 * also exists by name on the pur_replenishreq entryentity, and mapping each such name to itself.
 */
package kd.scm.pur.business.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;

/**
 * 转订单默认扩展：订单分录带出请购单分录上同名的字段（订单字段 -> 来源字段）
 */
public class CreateOrderSupportDefault implements ICreateOrderSupport {

    @Override
    public Map<String, String> getEntryMap() {
        // LinkedHashMap keeps the fields in the order of the order entry's properties.
        Map<String, String> entryMap = new LinkedHashMap<>(16);
        EntityType srcEntry = MetadataServiceHelper.getDataEntityType("pur_replenishreq").getAllEntities().get("entryentity");
        EntityType orderEntry = MetadataServiceHelper.getDataEntityType("pur_order").getAllEntities().get("materialentry");
        for (IDataEntityProperty property : orderEntry.getProperties()) {
            String name = property.getName();
            // id and seq are excluded, so they never appear in the mapping even though both
            // entries have them.
            if (!"id".equals(name) && !"seq".equals(name) && srcEntry.getProperty(name) != null) {
                entryMap.put(name, name);
            }
        }
        return entryMap;
    }
}
