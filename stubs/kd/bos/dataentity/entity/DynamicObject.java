// Stand-in for the platform's DynamicObject: a data entity whose values are read and written by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * This stub always reads the key from a property named id and gives null when there is none,
     * whereas the platform's DynamicObject reads whichever property its type declares as primary
     * key.
     */
    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    /** Reads a property, a dotted path ("supplier.id") or the id of a reference ("supplier_id"). */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            Object value = values.containsKey(name) ? values.get(name) : property.getDefaultValue(this);
            if (property instanceof BasedataProp && value instanceof BasedataProp.Ref) {
                value = ((BasedataProp) property).read(value);
                values.put(name, value);
            } else if (!values.containsKey(name) && property instanceof DynamicCollectionProperty) {
                values.put(name, value);
            }
            return value;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object pk = BasedataProp.pkOf(values.get(name.substring(0, name.length() - 3)));
            return pk == null ? 0L : pk;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Property " + name + " does not exist on " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType(), this);
            if (value != null) {
                for (DynamicObject row : (java.util.Collection<DynamicObject>) value) {
                    rows.add(row);
                }
            }
            values.put(name, rows);
        } else if (property != null) {
            values.put(name, property.convert(value));
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
        } else if (name.indexOf('.') > 0) {
            int dot = name.indexOf('.');
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
        } else {
            throw new IllegalArgumentException("Property " + name + " does not exist on " + type.getName());
        }
    }

    /** The raw value as stored, references kept by id (used by the store when copying). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public boolean isSet(String name) {
        return values.containsKey(name);
    }

    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(String.valueOf(value).trim()) || "true".equalsIgnoreCase(String.valueOf(value).trim()));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
