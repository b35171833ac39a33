// Stand-in for the platform's decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name, BigDecimal.ZERO);
    }

    @Override
    public Object convert(Object value) {
        return DynamicObject.toBigDecimal(value);
    }
}
