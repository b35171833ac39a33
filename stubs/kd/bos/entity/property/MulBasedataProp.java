// Stand-in for the platform's multi-reference field: rows holding "fbasedataid" (the referenced object) and "pkid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
