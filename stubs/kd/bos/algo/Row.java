// Stand-in for the platform's data-set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicObject.toBigDecimal(get(name));
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : DynamicObject.toBoolean(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
