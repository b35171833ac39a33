// Stand-in for the platform's check-box (boolean) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name, Boolean.FALSE);
    }

    @Override
    public Object convert(Object value) {
        return DynamicObject.toBoolean(value);
    }
}
