// Stand-in for the sibling module's bill entity type helper: select lists built from the entity's schema.
package kd.scm.common.helper;

import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SRMBillEntityTypeHelper {
    /** The given properties the entity has: head fields bare, entry fields as "entry.field field"; others left out. */
    public static String getEntityFields(String entity, Collection<String> properties) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        StringJoiner fields = new StringJoiner(",");
        for (String property : properties) {
            if (type.getProperty(property) != null) {
                fields.add(property);
                continue;
            }
            for (EntityType entry : type.getAllEntities().values()) {
                if (entry.getParent() == type && entry.getProperty(property) != null) {
                    fields.add(entry.getName() + "." + property + " " + property);
                    break;
                }
            }
        }
        return fields.toString();
    }
}
