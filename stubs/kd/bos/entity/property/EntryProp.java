// Stand-in for the platform's entry property: the rows of an entry or sub-entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
