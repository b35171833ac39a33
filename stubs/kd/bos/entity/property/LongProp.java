// Stand-in for the platform's long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name, 0L);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : DynamicObject.toLong(value);
    }
}
