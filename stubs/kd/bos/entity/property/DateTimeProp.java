// Stand-in for the platform's date-time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, null);
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
