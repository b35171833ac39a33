// Stand-in for the platform's ORM utilities: deep copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;

public class OrmUtils {
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return InMemoryStore.copy(source, clearPrimaryKeyValue);
    }
}
