// Stand-in for the platform's dynamic property: reads and writes one named value of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private IDataEntityType parent;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    /** Converts a value on its way in; plain properties keep it as given. */
    public Object convert(Object value) {
        return value;
    }
}
