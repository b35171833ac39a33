// Stand-in for the platform's reference (basedata) field: holds the referenced object, loaded from the store by id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.InMemoryStore;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** An id is kept as a reference and loaded on first read; 0, blank or null clear the field. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Ref) {
            return value;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() || "0".equals(text) ? null : new Ref(value);
    }

    public Object read(Object raw) {
        return raw instanceof Ref ? InMemoryStore.loadReference(baseEntityId, ((Ref) raw).pk) : raw;
    }

    public static Object pkOf(Object raw) {
        if (raw instanceof Ref) {
            return ((Ref) raw).pk;
        }
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : null;
    }

    /** A reference kept by id until it is read. */
    public static final class Ref {
        final Object pk;

        Ref(Object pk) {
            this.pk = pk;
        }
    }
}
