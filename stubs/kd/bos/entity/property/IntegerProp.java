// Stand-in for the platform's integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name, 0);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : (int) DynamicObject.toLong(value);
    }
}
