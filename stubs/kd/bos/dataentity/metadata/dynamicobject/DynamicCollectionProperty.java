// Stand-in for the platform's collection property (entries, multi-references): a list of rows of an item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
