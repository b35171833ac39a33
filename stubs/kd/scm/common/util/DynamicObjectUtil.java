// Stand-in for the sibling module's DynamicObject utilities: plain maps and select lists built from the entity type.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynamicObjectUtil {
    /** The object's field values by name, references as their ids; entries are left out. */
    public static Map<String, Object> plainObject2Map(DynamicObject object) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                Object value = object.get(property.getName());
                map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }

    public static String getSelectfields(String entity, boolean withEntry) {
        return fields(MetadataServiceHelper.getDataEntityType(entity), "");
    }

    public static String getEntrySelectfields(Object owner, String entity, String entryName, boolean withSub) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        return type.getAllEntities().containsKey(entryName) ? fields(type.getAllEntities().get(entryName), entryName + ".") : "";
    }

    private static String fields(DynamicObjectType type, String prefix) {
        StringJoiner joiner = new StringJoiner(",");
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                joiner.add(prefix + property.getName());
            }
        }
        return joiner.toString();
    }
}
