// Stand-in for the platform's entity type (bill head, entry or sub-entry), built from the module's schema.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
