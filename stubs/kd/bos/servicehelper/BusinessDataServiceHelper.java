// Stand-in for the platform's business-data service: new objects and loads of whole bills from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    /**
     * The select list is ignored and whole bills are returned, unlike the platform, which fills
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return InMemoryStore.loadMatching(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = InMemoryStore.load(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return InMemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> bills = InMemoryStore.loadMatching(entity, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    /**
     * No cache is used here; each FromCache call reads the store again.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : load(pks, MetadataServiceHelper.getDataEntityType(entity))) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }
}
