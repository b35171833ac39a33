// Stand-in for the platform's dynamic entity type: named properties, built from the module's schema.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void registerProperty(DynamicProperty property) {
        properties.remove(properties.get(property.getName()));
        property.setParent(this);
        properties.add(property);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }
}
