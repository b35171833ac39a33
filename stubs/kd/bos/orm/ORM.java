// Stand-in for the platform's ORM: turns a data set into plain objects, one property per column.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Every column becomes an untyped property named after its field, and the rows are drained
     * from the data set, so it cannot be read again afterwards.
     */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field field : fields) {
            type.registerProperty(new DynamicProperty(field.getName()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : dataSet.drain()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i].getName(), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
