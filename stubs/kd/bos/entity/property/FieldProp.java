// Stand-in for the platform's field property: a stored field with a default value and an input conversion.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private final Object defaultValue;

    public FieldProp(String name, Object defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return defaultValue == null ? Object.class : defaultValue.getClass();
    }
}
